// Stand-in for CameraX's androidx.camera.core, which is not served here: only the members that
// CameraBarcodeView calls. A camera is a device: nothing here opens one or makes frames.
package androidx.camera.core

import android.media.Image

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

interface ZoomState {
    val maxZoomRatio: Float
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
}

class ImageAnalysis private constructor() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}
