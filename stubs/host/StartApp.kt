// The start, under Robolectric (the host here): runs the portal stand-in on this machine, opens
// MainActivity and points it at the stand-in through its ⚙ dialog, then opens TiendasActivity and
// points it there through its IP and Puerto, and leaves a PNG of each screen under target/.
// Run it with `bash build.sh -Dtest=StartApp`.
package com.dalrefen.esl

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import portal.PortalStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val portal = PortalStandIn()
        Ui.install()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.waitFor("Sin conexión inicial")
        Ui.click("⚙")
        Ui.type("https://esl.acme.example", portal.url)
        Ui.click("Guardar")
        println(Ui.waitFor("Conectado"))
        screenshot(main, "target/main.png")

        Ui.install()
        val tiendas = Robolectric.buildActivity(TiendasActivity::class.java).setup().get()
        Ui.click("Config")
        Ui.type("IP del Servidor", "127.0.0.1")
        Ui.type("Puerto", portal.port.toString())
        Ui.click("GUARDAR")
        screenshot(tiendas, "target/tiendas.png")
        portal.stop()
    }

    private fun screenshot(activity: Activity, path: String) {
        Ui.idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $path")
    }
}
