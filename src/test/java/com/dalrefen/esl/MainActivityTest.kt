package com.dalrefen.esl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

    private fun connect() {
        Ui.click("⚙")
        Ui.type("https://esl.acme.example", portal.url)
        Ui.click("Guardar")
        Ui.waitFor("Conectado · DEMO")
    }

    private fun bound(tag: String) = runBlocking { PortalApiClient(portal.url).bindTag("DEMO", "7702001043452", tag) }

    @Test
    fun startShowsHeaderTabsAndFirstConnectionResult() {
        assertTrue(Ui.texts().containsAll(listOf("Acme Retail", "ESL Scanner", "Tienda: DEMO", "Vincular", "Auditar", "LED", "Soltar")))
    }

    @Test
    fun settingsSaveReconnectsAndCancelKeepsOldValues() {
        connect()
        Ui.click("⚙")
        Ui.type(portal.url, "http://127.0.0.1:1")
        Ui.type("DEMO", "T9")
        Ui.click("Guardar")
        Ui.waitFor("Sin conexión: ")
        assertTrue("Tienda: T9" in Ui.texts())
        Ui.click("⚙")
        Ui.type("T9", "X")
        Ui.click("Cancelar")
        assertTrue("Tienda: T9" in Ui.texts())
    }

    @Test
    fun bindShowsPriceAndHistoryAndClearsFields() {
        connect()
        Ui.type("Código de Barras", "https://tienda.example/p?ean=7704269118022")
        Ui.type("Etiqueta / Serial", "A1")
        Ui.click("Vincular", last = true)
        Ui.waitFor("OK: 7704269118022 → Fleje A1 ($1.234.567)")
        Ui.waitFor("✔ 7704269118022 → A1 ($1.234.567)")
        assertFalse("https://tienda.example/p?ean=7704269118022" in Ui.texts() || "A1" in Ui.texts())
    }

    @Test
    fun bindOfUnknownBarcodeShowsPortalError() {
        connect()
        Ui.type("Código de Barras", "000")
        Ui.type("Etiqueta / Serial", "A1")
        Ui.click("Vincular", last = true)
        assertTrue("Artículo desconocido: 000" in Ui.waitFor("Error vinculando: HTTP 404: "))
    }

    @Test
    fun auditShowsTitlePriceAndSpec() {
        connect()
        bound("A1")
        Ui.click("Auditar")
        Ui.type("Etiqueta / Serial", "A1")
        Ui.click("Auditar", last = true)
        Ui.waitFor("A1: Arroz Diana 1 kg · $4.590 (1 kg)")
    }

    @Test
    fun ledSendsChosenColour() {
        connect()
        bound("A1")
        Ui.click("LED")
        Ui.click("Azul")
        Ui.type("Etiqueta / Serial", "A1")
        Ui.click("LED", last = true)
        Ui.waitFor("LED encendido 30s en A1")
        assertEquals(3, portal.flashes.single().color)
    }

    @Test
    fun unbindLeavesLabelWithoutProduct() {
        connect()
        bound("A1")
        Ui.click("Soltar")
        Ui.type("Etiqueta / Serial", "A1")
        Ui.click("Soltar", last = true)
        Ui.waitFor("Fleje A1 desvinculado")
        Ui.click("Auditar")
        Ui.click("Auditar", last = true)
        Ui.waitFor("A1: Sin producto")
    }

    @Test
    fun laserReadsFillItemThenLabelNewestFirstAndLimpiarClears() {
        activity.sendBroadcast(Intent("com.dalrefen.esl.SCAN").putExtra("data", "7702001043452"))
        Ui.waitFor("Artículo 7702001043452 · escanea la etiqueta")
        activity.sendBroadcast(Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "A1"))
        Ui.waitFor("Etiqueta A1")
        val texts = Ui.texts()
        assertTrue(texts.lastIndexOf("A1") < texts.lastIndexOf("7702001043452"))
        Ui.click("Limpiar")
        assertEquals(1, Ui.texts().count { it == "A1" })
    }

    @Test
    fun wedgeKeysEndedByEnterFillTheItem() {
        "770".forEach { activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_0 + (it - '0'))) }
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_ENTER))
        Ui.waitFor("Artículo 770 · escanea la etiqueta")
    }

    @Test
    fun readsAreIgnoredWhileSettingsAreOpen() {
        Ui.click("⚙")
        activity.sendBroadcast(Intent("com.dalrefen.esl.SCAN").putExtra("data", "7702001043452"))
        repeat(10) { Ui.idle(); Thread.sleep(30) }
        Ui.click("Cancelar")
        assertFalse(Ui.texts().any { "7702001043452" in it })
    }

    @Test
    fun cameraOpensWithZoomAndTorchWhenGrantedAndClosesOnCerrar() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        Ui.click("Abrir cámara")
        assertTrue(Ui.texts().containsAll(listOf("1x", "2x", "3x", "Linterna", "Cerrar")))
        Ui.click("Linterna")
        Ui.click("Cerrar")
        assertTrue("Abrir cámara" in Ui.texts() && "Linterna ✓" !in Ui.texts())
    }

    @Test
    fun cameraDeniedShowsMessage() {
        Ui.click("Abrir cámara")
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Ui.waitFor("Permiso de cámara denegado")
        assertFalse("Cerrar" in Ui.texts())
    }
}

/** A key press from a physical (not the virtual) keyboard, as a wedge scanner sends it. */
fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, meta: Int = 0) = KeyEvent(0, 0, action, code, 0, meta, 1, 0)
