package com.dalrefen.esl

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import portal.PortalStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val portal = PortalStandIn()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        Ui.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.waitFor("Sin conexión inicial")
    }

    @After
    fun stop() = portal.stop()

    private fun connect(url: String = portal.url) {
        Ui.click("⚙")
        Ui.type("https://esl.acme.example", url)
        Ui.click("Guardar")
    }

    @Test
    fun bindShowsPriceAndHistoryAndClearsFields() {
        connect()
        Ui.waitFor("Conectado · DEMO")
        Ui.type("Código de Barras", "7702001043452")
        Ui.type("Etiqueta / Serial", "A1")
        Ui.click("Vincular", last = true)
        Ui.waitFor("OK: 7702001043452 → Fleje A1 ($4.590)")
        Ui.waitFor("✔ 7702001043452 → A1 ($4.590)")
        assertEquals(listOf("", ""), Ui.texts().filter { it.isEmpty() }.take(2))
    }
}
