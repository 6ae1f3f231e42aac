/*
 * Drives a back-facing camera through Camera2 to show a preview and decode barcodes from the same
 * stream. open picks the sizes, builds a YUV ImageReader and opens the device on its own
 * HandlerThread. Once the device opens, startSession sets up a session over the preview and reader
 * surfaces, and applyRepeatingRequest starts frames flowing with the current zoom and torch. Each
 * frame's luminance goes through decodeImage, which tries a centered crop upright and then turned
 * a quarter turn, and onBarcode gets the text. updateControls rebuilds the repeating request, and
 * close tears everything down after any pending open has answered.
 */
package com.dalrefen.esl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.min

class Camera2BarcodeController(private val context: Context) {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var previewSurface: Surface? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    // Counted down once the last openCamera has answered, so close() can wait for a pending open.
    private var opened: CountDownLatch? = null
    private var characteristics: CameraCharacteristics? = null
    private var analysisSize: Size = Size(1920, 1080)
    private var currentZoom: Float = 1f
    private var currentTorch: Boolean = false
    /**
     * Set while a frame is being decoded, so a frame that arrives meanwhile is closed unread
     * instead of waiting.
     */
    private val isDecoding = AtomicBoolean(false)
    private var lastCode: String = ""
    private var lastTimestamp: Long = 0L
    /**
     * Decoding is limited to these six formats with TRY_HARDER on, and decodeWithState reuses
     * these hints for every frame.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.CODE_128,
                BarcodeFormat.UPC_A,
                BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX
            )
        ))
    }

    fun open(
        surfaceTexture: SurfaceTexture,
        initialZoom: Float,
        initialTorch: Boolean,
        onResolution: (String) -> Unit,
        onBarcode: (String) -> Unit
    ) {
        currentZoom = initialZoom
        currentTorch = initialTorch
        thread = HandlerThread("Camera2EslScanner").also { it.start() }
        val bgHandler = Handler(thread!!.looper)
        handler = bgHandler
        // With no camera id or no stream map, open returns before the reader exists or a device is
        // opened, but the thread has already started and close still quits it.
        val id = selectBackCameraId() ?: return
        characteristics = cameraManager.getCameraCharacteristics(id)
        val map = characteristics?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
        val yuv = map.getOutputSizes(ImageFormat.YUV_420_888)?.toList() ?: emptyList()
        // Only sizes of at most 2560×1440 and at least 640 wide qualify, and the one with the
        // largest area wins. For example, from 3840×2160, 1920×1080 and 1280×720 it picks
        // 1920×1080. If none qualifies, the smallest size offered is used; if no YUV sizes are
        // listed, 1280×720.
        analysisSize = pickHighestPreferredSize(yuv, 2560, 1440)

        val previewSizes = map.getOutputSizes(SurfaceTexture::class.java)?.toList() ?: emptyList()
        val preview = pickPreviewSize(previewSizes, analysisSize)
        surfaceTexture.setDefaultBufferSize(preview.width, preview.height)
        previewSurface = Surface(surfaceTexture)
        onResolution("${analysisSize.width}×${analysisSize.height}")

        // With room for two images, acquireLatestImage can drop a stale frame and hand over the
        // newest one.
        imageReader = ImageReader.newInstance(analysisSize.width, analysisSize.height, ImageFormat.YUV_420_888, 2).apply {
            setOnImageAvailableListener({ r ->
                val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                if (!isDecoding.compareAndSet(false, true)) {
                    image.close()
                    return@setOnImageAvailableListener
                }
                try {
                    val value = decodeImage(image)
                    val now = System.currentTimeMillis()
                    // Skip repeats of the same code within 900 ms
                    if (value != null && (value != lastCode || now - lastTimestamp > 900)) {
                        lastCode = value
                        lastTimestamp = now
                        onBarcode(value)
                    }
                } finally {
                    // Runs even if decoding or onBarcode throws, so the image goes back to the
                    // reader and the next frame can be decoded.
                    image.close()
                    isDecoding.set(false)
                }
            }, bgHandler)
        }

        @SuppressLint("MissingPermission")
        fun connect() {
            // Every outcome of the open counts this latch down, so close waits only until the
            // camera has answered one way or another.
            val answered = CountDownLatch(1).also { opened = it }
            cameraManager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    cameraDevice = camera
                    // The session is requested before the latch is released, so close cannot clear
                    // previewSurface or imageReader while startSession is still reading them.
                    startSession(camera, bgHandler)
                    answered.countDown()
                }
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    answered.countDown()
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    answered.countDown()
                }
            }, bgHandler)
        }
        connect()
    }

    private fun startSession(camera: CameraDevice, handler: Handler) {
        val surfaces = listOfNotNull(previewSurface, imageReader?.surface)
        // Both the preview and reader surfaces must exist; otherwise no session is created and no
        // frames flow.
        if (surfaces.size != 2) return
        camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                applyRepeatingRequest()
            }
            // On failure captureSession stays null, so applyRepeatingRequest and updateControls do
            // nothing.
            override fun onConfigureFailed(session: CameraCaptureSession) = Unit
        }, handler)
    }

    /**
     * Values stored before the session is configured are not lost, because onConfigured applies
     * them.
     */
    fun updateControls(zoom: Float, torch: Boolean) {
        currentZoom = zoom
        currentTorch = torch
        applyRepeatingRequest()
    }

    private fun applyRepeatingRequest() {
        val camera = cameraDevice ?: return
        val session = captureSession ?: return
        val preview = previewSurface ?: return
        val image = imageReader?.surface ?: return
        val chars = characteristics ?: return
        // Errors from building or submitting the request, such as a session that has closed, are
        // dropped without effect.
        runCatching {
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(preview)
                addTarget(image)
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(CaptureRequest.FLASH_MODE, if (currentTorch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
                // A null crop region leaves the template's own cropping in place.
                computeCropRegion(chars, currentZoom)?.let { set(CaptureRequest.SCALER_CROP_REGION, it) }
            }
            session.setRepeatingRequest(request.build(), null, handler)
        }
    }

    private fun decodeImage(image: Image): String? {
        // Only the first plane is read, which in YUV_420_888 holds the luminance that ZXing needs.
        val plane = image.planes.firstOrNull() ?: return null
        val width = image.width
        val height = image.height
        val yBuffer = plane.buffer
        val rowStride = plane.rowStride
        val data = ByteArray(width * height)
        // When rows are padded, each row is read at full stride and only its first width bytes are
        // kept, so data ends up tightly packed.
        if (rowStride == width) {
            yBuffer.get(data)
        } else {
            val row = ByteArray(rowStride)
            for (y in 0 until height) {
                yBuffer.get(row, 0, min(rowStride, yBuffer.remaining()))
                System.arraycopy(row, 0, data, y * width, width)
            }
        }

        // The crop covers 78% by 65% of the frame, centered. For 1920×1080 that gives 1497×702 at
        // left 211 and top 189.
        val cropWidth = (width * 0.78f).toInt().coerceAtLeast(100)
        val cropHeight = (height * 0.65f).toInt().coerceAtLeast(100)
        val left = (width - cropWidth) / 2
        val top = (height - cropHeight) / 2

        tryDecode(data, width, height, left, top, cropWidth, cropHeight)?.let { return it }
        val rotated = rotate90(data, width, height)
        // Because the crop is centered, swapping its offsets and size describes the same region in
        // the rotated frame, give or take one pixel when a margin is odd. This lets vertical
        // barcodes decode.
        tryDecode(rotated, height, width, top, left, cropHeight, cropWidth)?.let { return it }
        return null
    }

    private fun tryDecode(data: ByteArray, dataWidth: Int, dataHeight: Int, left: Int, top: Int, cropWidth: Int, cropHeight: Int): String? {
        // Any failure, including ZXing finding no code, turns into null so the caller can try the
        // next orientation.
        return runCatching {
            val source = PlanarYUVLuminanceSource(data, dataWidth, dataHeight, left, top, cropWidth, cropHeight, false)
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        }.getOrNull()
    }

    /**
     * Rotates clockwise: each source column, read from bottom to top, becomes one destination row.
     * For example, 2×2 [a b; c d] becomes [c a; d b].
     */
    private fun rotate90(src: ByteArray, width: Int, height: Int): ByteArray {
        val dst = ByteArray(src.size)
        var index = 0
        for (x in 0 until width) {
            for (y in height - 1 downTo 0) {
                dst[index++] = src[y * width + x]
            }
        }
        return dst
    }

    /**
     * Prefers the first back-facing lens, then falls back to the first listed camera, and returns
     * null if there are none.
     */
    private fun selectBackCameraId(): String? {
        return cameraManager.cameraIdList.firstOrNull {
            val chars = cameraManager.getCameraCharacteristics(it)
            chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: cameraManager.cameraIdList.firstOrNull()
    }

    private fun pickHighestPreferredSize(sizes: List<Size>, maxWidth: Int, maxHeight: Int): Size {
        return sizes.filter { it.width <= maxWidth && it.height <= maxHeight && it.width >= 640 }
            .maxByOrNull { it.width * it.height }
            ?: sizes.minByOrNull { it.width * it.height }
            ?: Size(1280, 720)
    }

    private fun pickPreviewSize(sizes: List<Size>, target: Size): Size {
        val targetRatio = target.width.toFloat() / target.height.toFloat()
        return sizes.filter { it.width <= 1920 && it.height <= 1080 }
            .minByOrNull { abs((it.width.toFloat() / it.height.toFloat()) - targetRatio) * 1000f - it.width * 0.01f }
            ?: Size(1280, 720)
    }

    private fun computeCropRegion(chars: CameraCharacteristics, zoom: Float): Rect? {
        val active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return null
        val max = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
        // Zoom is clamped to the range from 1 up to the sensor's maximum digital zoom, which
        // counts as 1 when the camera doesn't report it.
        val z = zoom.coerceIn(1f, max)
        if (z <= 1.01f) return active
        val cropW = (active.width() / z).toInt()
        val cropH = (active.height() / z).toInt()
        val x = (active.width() - cropW) / 2
        val y = (active.height() - cropH) / 2
        // A centered rectangle 1/z the size of the active array. For a 4000×3000 array at zoom 2
        // it is 2000×1500, offset by 1000 and 750.
        return Rect(active.left + x, active.top + y, active.left + x + cropW, active.top + y + cropH)
    }

    /**
     * A pending open is waited for first, so the device it delivers is closed here too. The session
     * closes before the device, and the device before the reader and surface it feeds. The thread
     * is quit last.
     */
    fun close() {
        // Blocks the calling thread until the open callback has run on the background thread.
        opened?.await()
        runCatching { captureSession?.close() }
        runCatching { cameraDevice?.close() }
        runCatching { imageReader?.close() }
        runCatching { previewSurface?.release() }
        runCatching { thread?.quitSafely() }
        // Clearing the fields makes later updateControls calls do nothing and lets open start
        // again from scratch.
        captureSession = null
        cameraDevice = null
        imageReader = null
        previewSurface = null
        thread = null
        handler = null
    }
}
