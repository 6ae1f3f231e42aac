package com.dalrefen.esl

import androidx.camera.core.CameraSelector
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

private fun getServerUrl(serverUrl: MutableState<String>): String = serverUrl.value
private fun setServerUrl(serverUrl: MutableState<String>, value: String) { serverUrl.value = value }

internal fun getStoreId(storeId: MutableState<String>): String = storeId.value
private fun setStoreId(storeId: MutableState<String>, value: String) { storeId.value = value }

private fun getShowConfig(showConfig: MutableState<Boolean>): Boolean = showConfig.value
private fun setShowConfig(showConfig: MutableState<Boolean>, value: Boolean) { showConfig.value = value }

private fun getSelectedTab(selectedTab: MutableIntState): Int = selectedTab.intValue
private fun setSelectedTab(selectedTab: MutableIntState, value: Int) { selectedTab.intValue = value }

private fun getCameraOpen(cameraOpen: MutableState<Boolean>): Boolean = cameraOpen.value
private fun setCameraOpen(cameraOpen: MutableState<Boolean>, value: Boolean) { cameraOpen.value = value }

private fun getZoomFactor(zoomFactor: MutableFloatState): Float = zoomFactor.floatValue
private fun setZoomFactor(zoomFactor: MutableFloatState, value: Float) { zoomFactor.floatValue = value }
private fun getTorchOn(torchOn: MutableState<Boolean>): Boolean = torchOn.value
private fun setTorchOn(torchOn: MutableState<Boolean>, value: Boolean) { torchOn.value = value }
private fun getCameraRes(cameraRes: MutableState<String>): String = cameraRes.value
private fun setCameraRes(cameraRes: MutableState<String>, value: String) { cameraRes.value = value }

private fun getItemBarcode(itemBarcode: MutableState<String>): String = itemBarcode.value
private fun setItemBarcode(itemBarcode: MutableState<String>, value: String) { itemBarcode.value = value }
private fun getTagCode(tagCode: MutableState<String>): String = tagCode.value
private fun setTagCode(tagCode: MutableState<String>, value: String) { tagCode.value = value }

private fun getLedColor(ledColor: MutableIntState): Int = ledColor.intValue
private fun setLedColor(ledColor: MutableIntState, value: Int) { ledColor.intValue = value }
private fun getStatusBanner(statusBanner: MutableState<String>): String = statusBanner.value
internal fun setStatusBanner(statusBanner: MutableState<String>, value: String) { statusBanner.value = value }
private fun getIsError(isError: MutableState<Boolean>): Boolean = isError.value
internal fun setIsError(isError: MutableState<Boolean>, value: Boolean) { isError.value = value }
private fun getIsBusy(isBusy: MutableState<Boolean>): Boolean = isBusy.value
private fun setIsBusy(isBusy: MutableState<Boolean>, value: Boolean) { isBusy.value = value }

// Camera permission result: opens the camera, or reports the denial in the status banner.
internal fun onCameraPermissionResult(
    cameraOpen: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    statusBanner: MutableState<String>,
    granted: Boolean
) {
    if (granted) setCameraOpen(cameraOpen, true)
    else {
        // Marks the banner as an error so the denial is shown as one.
        setIsError(isError, true)
        setStatusBanner(statusBanner, "Permiso de cámara denegado")
    }
}

// ── Camera Barcode Scanner ────────────────────────────────────────────────────

@Composable
fun CameraBarcodeView(
    mode: String,
    isBusy: Boolean,
    torchEnabled: Boolean,
    onBarcodeFound: (String) -> Unit
) {
    val ctx = LocalContext.current
    var locked by remember { mutableStateOf(false) }

    val cameraController = remember {
        LifecycleCameraController(ctx).apply {
            cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
            // Sets the torch once at creation. The effect below applies later changes.
            enableTorch(torchEnabled)
        }
    }

    LaunchedEffect(torchEnabled) {
        cameraController.enableTorch(torchEnabled)
    }

    val scanner = remember { BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build()
    ) }
    DisposableEffect(Unit) {
        // Releases the analyzer and the scanner when the view leaves composition.
        onDispose { cameraController.clearImageAnalysisAnalyzer(); scanner.close() }
    }

    LaunchedEffect(mode, isBusy) {
        if (mode.isNotEmpty() && !isBusy) {
            // A new mode, or the end of a busy period, unlocks scanning for the next code.
            locked = false
            // Zoom in as far as the device allows, up to 8x.
            val maxZoom = cameraController.getZoomState().value?.maxZoomRatio ?: 8.0f
            val targetZoom = maxZoom.coerceAtMost(8.0f)
            cameraController.setZoomRatio(targetZoom) 
        }
    }

    // Runs on every recomposition, replacing the analyzer so it uses the current mode and
    // onBarcodeFound. The main executor keeps the reads and writes of locked on one thread.
    cameraController.setImageAnalysisAnalyzer(ContextCompat.getMainExecutor(ctx)) { imageProxy ->
        @Suppress("UnsafeOptInUsageError")
        val mediaImage = imageProxy.image
        // Every frame must be closed, even when skipped, or CameraX stops delivering new frames;
        // the locked state drops frames once a code has been reported.
        if (mediaImage == null || locked) { imageProxy.close(); return@setImageAnalysisAnalyzer }
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

        scanner.process(image)
            .addOnSuccessListener { codes ->
                for (code in codes) {
                    // QR codes are skipped while a mode is active
                    val isWrongFormat = mode != "" && code.format == Barcode.FORMAT_QR_CODE
                    if (isWrongFormat) continue
                    
                    code.rawValue?.takeIf { it.isNotEmpty() }?.let { raw ->
                        if (!locked) { locked = true; onBarcodeFound(raw); return@addOnSuccessListener }
                    }
                    // Reached only when rawValue is null or empty.
                    code.displayValue?.takeIf { it.isNotEmpty() }?.let { disp ->
                        if (!locked) { locked = true; onBarcodeFound(disp); return@addOnSuccessListener }
                    }
                }
            }
            .addOnFailureListener { /* silent */ }
            .addOnCompleteListener { imageProxy.close() }
    }

    AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            controller = cameraController
            // The context must be a LifecycleOwner, such as a ComponentActivity, or this cast
            // throws.
            cameraController.bindToLifecycle(context as LifecycleOwner)
        }
    })
}
