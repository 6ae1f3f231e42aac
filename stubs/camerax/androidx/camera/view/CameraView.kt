// Stand-in for CameraX's androidx.camera.view, which is not served here: only the members that
// CameraBarcodeView calls. No camera is bound, so no zoom state is known and no frame reaches
// the analyzer; the preview is an empty view.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ZoomState
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.Executor

abstract class CameraController internal constructor() {
    var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    fun setEnabledUseCases(useCases: Int) = Unit
    fun enableTorch(torchEnabled: Boolean) = Unit
    fun getZoomState(): LiveData<ZoomState> = MutableLiveData()
    fun setZoomRatio(zoomRatio: Float) = Unit
    fun setImageAnalysisAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) = Unit
    fun clearImageAnalysisAnalyzer() = Unit

    companion object {
        const val IMAGE_ANALYSIS = 2
    }
}

class LifecycleCameraController(context: Context) : CameraController() {
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner) = Unit
}

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_CENTER }

    var scaleType = ScaleType.FILL_CENTER
    var controller: CameraController? = null
}
