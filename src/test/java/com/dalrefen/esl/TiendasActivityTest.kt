package com.dalrefen.esl

import android.Manifest
import android.content.Context
import android.view.KeyEvent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.PortalStandIn

@RunWith(RobolectricTestRunner::class)
class TiendasActivityTest {
    private val portal = PortalStandIn()
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ESL_Settings", Context.MODE_PRIVATE)

    @After
    fun stop() = portal.stop()

    private fun launch(): TiendasActivity {
        // install must run before the activity is built so its Compose root is captured; it also
        // drops roots from earlier activities.
        Ui.install()
        return Robolectric.buildActivity(TiendasActivity::class.java).setup().get()
    }

    private fun pointedAtPortal(): TiendasActivity {
        // These are written before launch. store_id is left unset, so the default 004 shown in the
        // Config test applies.
        prefs.edit().putString("portal_url", "127.0.0.1").putString("portal_port", portal.port.toString()).apply()
        return launch()
    }

    private fun manualBind(ean: String, tag: String) {
        Ui.click("3. Manual")
        Ui.type("1. Producto (EAN):", ean)
        Ui.type("2. Etiqueta (ESL):", tag)
        Ui.click("EJECUTAR VÍNCULO")
    }

    @Test
    fun settingsSavedByGuardarAreUsedByTheNextRequest() {
        launch()
        assertTrue(Ui.texts().containsAll(listOf("ESL Tiendas", "1. Producto", "2. Zoom", "3. Manual", "4. Luz", "Paso 1: Escanea EAN")))
        Ui.click("Config")
        assertTrue(Ui.texts().containsAll(listOf("192.168.100.236", "5000", "004")))
        Ui.type("192.168.100.236", "127.0.0.1")
        Ui.type("5000", portal.port.toString())
        Ui.type("004", "T7")
        Ui.click("GUARDAR")
        assertEquals("T7", prefs.getString("store_id", null))
        manualBind("7702004003095", "B2")
        Ui.waitFor("OK: 7702004003095 → Fleje B2")
        assertEquals("POST /api/v1/tags/bind 200", portal.requests.last())
    }

    @Test
    fun scanFlowTakesEanThenLabelAndBinds() {
        val activity = pointedAtPortal()
        Ui.click("2. Zoom")
        // On the Zoom tab, the scan key is expected to leave the flow at step 1; only on the
        // Producto tab does it advance.
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP))
        Ui.waitFor("Paso 1: Escanea EAN")
        Ui.click("1. Producto")
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP))
        Ui.waitFor("Paso 2: Escanea ahora el código del FLEJE para SHOP-PROMO-HW")
        // The second press scans the label. Both steps yield SHOP-PROMO-HW, so that code is bound
        // as its own label.
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP))
        Ui.waitFor("OK: SHOP-PROMO-HW → Fleje SHOP-PROMO-HW ($9.900)")
        val item = runBlocking { PortalApiClient(portal.url).auditTag("SHOP-PROMO-HW") }.item
        assertEquals("Promoción de tienda", item?.get("itemTitle"))
        assertFalse("Captura Código ESL" in Ui.texts())
        Ui.click("3. Manual")
        assertFalse("SHOP-PROMO-HW" in Ui.texts())
    }

    @Test
    fun hardwareTriggerKeyUpOfL1ReachesTheScanHandler() {
        val activity = pointedAtPortal()
        // Key down is not consumed; the scan fires on key up.
        assertFalse(activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_L1)))
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_UP)))
        Ui.waitFor("Paso 2: ")
        Ui.click("3. Manual")
        // Unlike a finished bind, a scan stopped at step 2 leaves the EAN in the manual fields.
        assertTrue("SHOP-PROMO-HW" in Ui.texts())
    }

    @Test
    fun manualBindThenBorrarClears() {
        pointedAtPortal()
        manualBind("7702004003095", "B2")
        Ui.waitFor("OK: 7702004003095 → Fleje B2 ($15.990)")
        Ui.type("2. Etiqueta (ESL):", "B3")
        Ui.click("BORRAR DATOS")
        assertFalse("B3" in Ui.texts())
    }

    @Test
    fun manualBindOfUnknownEanShowsPortalError() {
        pointedAtPortal()
        manualBind("000", "B2")
        assertTrue("Artículo desconocido: 000" in Ui.waitFor("Error vinculando: HTTP 404: "))
    }

    @Test
    fun luzSendsChosenColourToTheLabel() {
        runBlocking { PortalApiClient(portal.url).bindTag("004", "7702004003095", "C3") }
        pointedAtPortal()
        Ui.click("4. Luz")
        Ui.click("AZUL")
        Ui.type("Identificador ESL", "C3")
        Ui.click("ENVIAR COMANDO LUZ")
        // This waits for both a recorded flash and the progress text to clear, so the screen has
        // settled before the assertion.
        val flash = Ui.until { portal.flashes.firstOrNull()?.takeIf { "Procesando con servidor..." !in Ui.texts() } }
        // The test expects AZUL to be sent as color 0x0C.
        assertEquals(0x0C, flash.color)
    }

    @Test
    fun cameraShowsZoomAndLightOnTheZoomTab() {
        val activity = launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        Ui.click("2. Zoom")
        Ui.click("Cámara Alta Res.")
        assertTrue(Ui.texts().containsAll(listOf("W", "1x", "2x", "Luz OFF", "Cerrar Cámara")))
        Ui.click("Luz OFF")
        assertTrue("Luz ON" in Ui.texts())
    }
}
