package com.dalrefen.esl

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class Camera2BarcodeControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val controller = Camera2BarcodeController(context)

    private fun camera(facing: Int, vararg sizes: Size) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val chars = Shadow.extract<ShadowCameraCharacteristics>(it)
        chars.set(CameraCharacteristics.LENS_FACING, facing)
        chars.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        chars.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        val map = StreamConfigurationMapBuilder.newBuilder()
        sizes.forEach { size -> map.addOutputSize(ImageFormat.YUV_420_888, size) }
        chars.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
    }

    private fun call(name: String, vararg args: Any) =
        Camera2BarcodeController::class.java.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(controller, *args)

    @Test
    fun opensTheBackCameraAtItsLargestSizeUpTo2560x1440() {
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT, Size(1280, 720)))
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK, Size(3840, 2160), Size(2560, 1440), Size(1920, 1080), Size(320, 240)))
        var resolution = ""
        controller.open(SurfaceTexture(0), 2f, true, { resolution = it }) {}
        controller.close()
        assertEquals("2560×1440", resolution)
    }

    @Test
    fun closeWhileTheCameraIsStillOpeningClosesTheDeviceWhenItArrives() {
        shadowOf(context.getSystemService(CameraManager::class.java))
            .addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK, Size(1920, 1080)))
        // The camera thread is kept busy, so the opened device reaches it only after close().
        controller.open(SurfaceTexture(0), 1f, false, {
            ReflectionHelpers.getField<Handler>(controller, "handler").post { Thread.sleep(300) }
        }) {}
        val thread = ReflectionHelpers.getField<HandlerThread>(controller, "thread")
        controller.close()
        thread.join(5000)
        val device = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
        assertTrue(ReflectionHelpers.getField<AtomicBoolean>(device, "mClosing").get())
    }

    @Test
    fun zoomCropsTheSensorCentreWithinItsMaximum() {
        val chars = camera(CameraCharacteristics.LENS_FACING_BACK)
        assertEquals(Rect(1000, 750, 3000, 2250), call("computeCropRegion", chars, 2f))
        assertEquals(Rect(1500, 1125, 2500, 1875), call("computeCropRegion", chars, 9f))
        assertEquals(Rect(0, 0, 4000, 3000), call("computeCropRegion", chars, 0.5f))
    }

    @Test
    fun decodesAnEan13HeldSidewaysFromAPaddedYPlane() {
        val (width, height, stride) = Triple(640, 480, 704)
        val y = ByteArray(stride * height) { -1 }
        val bars = EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 300, 120)
        // Each bar lies across the rows: the code is turned a quarter from upright.
        for (bx in 0 until bars.width) for (by in 0 until bars.height) if (bars[bx, by]) y[(90 + bx) * stride + 260 + by] = 0
        val plane = object : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
        }
        val frame = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = width
            override fun getHeight() = height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane)
            override fun close() = Unit
        }
        assertEquals("5901234123457", call("decodeImage", frame))
    }
}
