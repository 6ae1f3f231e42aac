/*
 * Builds the single-screen scanner app that links shelf tags to items, audits tags, flashes tag
 * LEDs and unbinds tags through PortalApiClient. MainActivity owns the laser scanner manager, the
 * API client and beep-and-vibrate feedback, and hands them to the EslScannerApp composable. Codes
 * come from the PDA laser through scanEvents, or from the camera preview, and go through onScanned
 * into the screen's state. The action button then calls executeAction, which reads that state,
 * calls the portal in a coroutine, and writes the result back into the banner, the fields and the
 * history. The helpers near the end split the same state and dialog pieces into standalone
 * functions that take the state holders as parameters.
 */
package com.dalrefen.esl

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.TextureView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Created with the activity and shared with the composable tree; its broadcast registration
     * must be paired with the unregister in onDestroy.
     */
    private val scannerManager = PdaScannerManager()
    private val apiClient = PortalApiClient()

    /**
     * Built on first use; if the platform refuses to build the generator, the Throwable is caught
     * and the value stays null, so every later use goes through a null-safe call.
     */
    private val toneGen: ToneGenerator? by lazy {
        try { ToneGenerator(AudioManager.STREAM_MUSIC, 90) } catch (_: Throwable) { null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before setContent so that laser broadcasts are already being received when
        // the screen first starts collecting scanEvents.
        scannerManager.registerBroadcasts(this)

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = SlateBg
                ) {
                    // The beep lambda is the only route from the composables back to the
                    // activity's tone and vibrator.
                    EslScannerApp(scannerManager, apiClient) { playFeedback() }
                }
            }
        }
    }

    override fun onDestroy() {
        scannerManager.unregisterBroadcasts(this)
        // Releases the tone generator's native resources after the broadcasts are unregistered;
        // the superclass call comes last.
        toneGen?.release()
        super.onDestroy()
    }

    /**
     * Key events go to the scanner manager before any view, text fields included, so a key it
     * consumes never reaches the focused field.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (scannerManager.processKeyEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Called for every scan and again for every action button press, so one scan followed by an
     * action gives two beeps.
     */
    private fun playFeedback() {
        // Bip (NO FALLAR la app si no se puede)
        try { toneGen?.startTone(ToneGenerator.TONE_PROP_ACK, 120) } catch (_: Throwable) {}

        // Vibración (NO FALLAR la app si no se puede)
        try {
            // From API level S the vibrator comes from VibratorManager; from O to R the single
            // Vibrator service takes a VibrationEffect; below O only the deprecated millisecond
            // overload exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    v.vibrate(60)
                }
            }
        } catch (_: Throwable) {
            // ignorar si el dispositivo no soporta
        }
    }
}

/**
 * Navy and PromoRed are internal so other files in the module can reuse them; the rest stay
 * private to this file.
 */
internal val Navy = Color(0xFF0F2544)
private val Sky = Color(0xFF0284C7)
private val OkGreen = Color(0xFF16A34A)
internal val PromoRed = Color(0xFFDC2626)
private val SlateBg = Color(0xFFF1F5F9)

/**
 * Holds all screen state in remember blocks and wires the laser stream, camera, tabs, status
 * banner, history and settings dialog together. The states that executeAction must write are kept
 * as State objects and also read through delegates, so the composable and the helper change the
 * same values.
 */
@Composable
private fun EslScannerApp(
    scannerManager: PdaScannerManager,
    apiClient: PortalApiClient,
    onBeep: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var serverUrl by remember { mutableStateOf("https://esl.acme.example") }
    // Kept as a State object, not only a delegate, because executeAction receives it and reads the
    // store id when each request is sent.
    val storeIdState = remember { mutableStateOf("DEMO") }
    var storeId by storeIdState
    var showConfig by remember { mutableStateOf(false) }

    // Tab indexes follow the tabs list below: 0 Vincular, 1 Auditar, 2 LED, 3 Soltar;
    // executeAction switches on the same numbers.
    var selectedTab by remember { mutableIntStateOf(0) }
    var cameraOpen by remember { mutableStateOf(false) }
    // Starts at 2 so the 2x zoom button is shown as selected when the camera first opens.
    var zoomFactor by remember { mutableFloatStateOf(2.0f) }
    var torchOn by remember { mutableStateOf(false) }
    // Stays empty until the camera preview reports its resolution through onResolution.
    var cameraRes by remember { mutableStateOf("") }
    
    val itemBarcodeState = remember { mutableStateOf("") }
    var itemBarcode by itemBarcodeState
    val tagCodeState = remember { mutableStateOf("") }
    var tagCode by tagCodeState
    // Value 2 matches the "Verde" entry of the LED selector below, and it is sent to flashLed as
    // the colour.
    val ledColorState = remember { mutableIntStateOf(2) } // Verde por defecto
    var ledColor by ledColorState

    val statusBannerState = remember { mutableStateOf("Listo · Escanea con Láser PDA o abre Cámara") }
    var statusBanner by statusBannerState
    val isErrorState = remember { mutableStateOf(false) }
    var isError by isErrorState
    val isBusyState = remember { mutableStateOf(false) }
    val isBusy by isBusyState

    // Historial de escaneos recientes.
    val history = remember { mutableStateListOf<String>() }

    // Reparte una lectura del láser o de la cámara según la pestaña activa.
    fun onScanned(code: String) {
        // A scan only fills fields and updates the banner; no request is sent until the action
        // button is pressed.
        onBeep()
        isError = false
        // Only the Vincular tab has an item field, and it takes the first scan while empty; e.g.
        // two scans "A" then "B" on tab 0 give itemBarcode "A" and tagCode "B", and on any other
        // tab each scan overwrites tagCode.
        if (selectedTab == 0 && itemBarcode.isBlank()) {
            itemBarcode = code
            statusBanner = "Artículo $code · escanea la etiqueta"
        } else {
            tagCode = code
            statusBanner = "Etiqueta $code"
        }
        // Inserted at index 0 so the history list shows the newest entry first; the list has no
        // size limit.
        history.add(0, code)
    }

    // Ejecuta en el portal la acción de la pestaña activa para la etiqueta dada.
    fun runAction(tag: String) {
        // Returns while busy so one action is not sent twice; the buttons are also disabled
        // while busy.
        if (isBusy) return
        // Passes the State objects themselves rather than their values, so the coroutines in
        // executeAction see and set the current busy, banner and field values after this call
        // returns.
        executeAction(
            tag, selectedTab, itemBarcodeState, tagCodeState, ledColorState, storeIdState,
            isBusyState, statusBannerState, isErrorState, history, apiClient, scope, onBeep
        )
    }

    // Permiso de cámara (runtime).
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraOpen = true else { isError = true; statusBanner = "Permiso de cámara denegado" }
    }

    // Pausar el láser mientras la configuración está abierta.
    LaunchedEffect(showConfig) { scannerManager.isEnabled = !showConfig }

    // Conexión inicial al arranque.
    LaunchedEffect(Unit) {
        // The base URL is set before connect so the first connection uses the default server; a
        // failure only sets the banner and the error flag.
        runCatching { apiClient.baseUrl = serverUrl; apiClient.connect() }
            .onSuccess { statusBanner = "Conectado · " + storeId }
            .onFailure { isError = true; statusBanner = "Sin conexión inicial: ${it.message}" }
    }

    // Lecturas del láser PDA.
    LaunchedEffect(Unit) {
        // Collection runs for as long as the composable stays in composition; each laser code goes
        // through the same onScanned path as a camera read.
        scannerManager.scanEvents.collect { barcode ->
            onScanned(barcode)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── CABECERA ───────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().background(Navy).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Image(painter = painterResource(R.drawable.logo_white), contentDescription = "Acme Retail", modifier = Modifier.height(30.dp), contentScale = ContentScale.Fit)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("ESL Scanner", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("Tienda: $storeId", color = Color(0xFFCBD5E1), fontSize = 11.sp)
                }
            }
            // Opening settings also disables the laser through the showConfig effect above.
            TextButton(onClick = { showConfig = true }) { Text("⚙") }
        }

        // ── PESTAÑAS ───────────────────────────────────────────────────────
        val tabs = listOf("Vincular", "Auditar", "LED", "Soltar")
        // Switching tabs clears the error flag but keeps the typed fields, so a tag code scanned
        // on one tab is still there on the next.
        TabRow(selectedTabIndex = selectedTab) {
            tabs.forEachIndexed { i, t ->
                Tab(selected = selectedTab == i, onClick = { selectedTab = i; isError = false }, text = { Text(t, fontSize = 12.sp, fontWeight = FontWeight.Bold) })
            }
        }

        // ── PANEL OPERATIVO ────────────────────────────────────────────────
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            
            // Controles de Láser vs Cámara
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // toInt truncates the zoom factor, e.g. 2.0f shows as "2x"; cameraRes is blank
                // until the preview reports it.
                val laserLabel = if (cameraOpen) "Cámara $cameraRes (${zoomFactor.toInt()}x)" else "Láser PDA Activo"
                Text(laserLabel, color = OkGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                
                // Three cases: close an open camera, open it directly when permission is already
                // granted, or ask for the permission and let permLauncher open it on grant.
                Button(onClick = {
                    if (cameraOpen) {
                        // The torch is switched off on close, so a reopened camera starts without
                        // it.
                        cameraOpen = false
                        torchOn = false
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraOpen = true
                    } else {
                        permLauncher.launch(Manifest.permission.CAMERA)
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = if (cameraOpen) PromoRed else Sky)) {
                    Text(if (cameraOpen) "Cerrar" else "Abrir cámara")
                }
            }

            if (cameraOpen) {
                // The preview is only composed while cameraOpen is true, so closing the camera
                // removes it and its DisposableEffect closes the controller.
                HighResCameraPreview(zoomFactor, torchOn, { cameraRes = it }) { code ->
                    onScanned(code)
                }
                
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The selected button is found by exact float equality, which holds because
                    // zoomFactor is only set from these same literals.
                    listOf(1f to "1x", 2f to "2x", 3f to "3x").forEach { (z, lbl) ->
                        OutlinedButton(onClick = { zoomFactor = z }, modifier = Modifier.weight(1f)) { Text(lbl, fontWeight = if (zoomFactor == z) FontWeight.Bold else FontWeight.Normal) }
                    }
                    OutlinedButton(onClick = { torchOn = !torchOn }) { Text(if (torchOn) "Linterna ✓" else "Linterna") }
                }
            }

            // Cuadro de estado
            Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = Color(if (isError) 0xFFFEE2E2 else 0xFFE0F2FE))) {
                // Red text on a red card when isError is set, otherwise navy on blue; the progress
                // bar shows only while a request is running.
                Text(statusBanner, modifier = Modifier.padding(10.dp), color = if (isError) PromoRed else Navy)
                if (isBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            if (selectedTab == 0) {
                // Both fields can also be typed by hand, and the Vincular button checks them the
                // same way as scanned values.
                OutlinedTextField(value = itemBarcode, onValueChange = { itemBarcode = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Código de Barras") }, singleLine = true)
                OutlinedTextField(value = tagCode, onValueChange = { tagCode = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Etiqueta / Serial") }, singleLine = true)

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Needs both codes and no running request; pressing it sends tagCode, and
                    // since itemBarcode is not blank executeAction takes the binding branch that
                    // calls bindTag.
                    Button(
                        onClick = { runAction(tagCode) },
                        modifier = Modifier.weight(1f),
                        enabled = !isBusy && !itemBarcode.isBlank() && !tagCode.isBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = OkGreen)
                    ) { Text("Vincular") }
                    // Clears both fields and sets the banner but leaves the error flag as it is.
                    OutlinedButton(onClick = { itemBarcode = ""; tagCode = ""; statusBanner = "Campos limpiados" }) { Text("Limpiar") }
                }
            } else {
                // Selector de colores LED
                if (selectedTab == 2) {
                    // The numbers are the colour ids sent to flashLed, each paired with the label
                    // shown on its button.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf(1 to "Rojo", 2 to "Verde", 3 to "Azul", 4 to "Amarillo", 8 to "Blanco").forEach { (id, lbl) ->
                            OutlinedButton(onClick = { ledColor = id }, modifier = Modifier.weight(1f)) { Text(lbl, fontSize = 11.sp, fontWeight = if (ledColor == id) FontWeight.Bold else FontWeight.Normal) }
                        }
                    }
                }

                // The tabs other than Vincular share this one tag field, so a value typed on
                // Auditar is still there on LED or Soltar.
                OutlinedTextField(value = tagCode, onValueChange = { tagCode = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Etiqueta / Serial") }, singleLine = true)

                // The label comes from the tabs list, e.g. tab 3 shows "Soltar"; the button needs
                // a non-blank tag and no running request.
                Button(
                    onClick = { runAction(tagCode) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isBusy && !tagCode.isBlank()
                ) { Text(tabs[selectedTab]) }
            }

            // Historial
            LazyColumn(modifier = Modifier.weight(1f, fill = false)) { items(history) { line -> Text(line) } }
        }
    }

    // Diálogo de ajustes
    if (showConfig) {
        // Remembered inside the if block, so these drafts are dropped when the dialog closes and
        // start again from the saved values the next time it opens.
        var tmpUrl by remember { mutableStateOf(serverUrl) }
        var tmpStore by remember { mutableStateOf(storeId) }
        // Cancelar and dismissing both discard the drafts; only Guardar copies them into serverUrl
        // and storeId.
        AlertDialog(
            onDismissRequest = { showConfig = false }, confirmButton = {
                TextButton(onClick = {
                    serverUrl = tmpUrl
                    storeId = tmpStore
                    showConfig = false
                    scope.launch {
                        // Reconnects with the new URL; unlike the first connection, success here
                        // also clears the error flag.
                        runCatching { apiClient.baseUrl = serverUrl; apiClient.connect() }
                            .onSuccess { isError = false; statusBanner = "Conectado · " + storeId }
                            .onFailure { isError = true; statusBanner = "Sin conexión: ${it.message}" }
                    }
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { showConfig = false }) { Text("Cancelar") } },
            title = { Text("Configuración") }, text = { Column { OutlinedTextField(tmpUrl, { tmpUrl = it }); OutlinedTextField(tmpStore, { tmpStore = it }) } })
    }
}

/**
 * Each get/set pair below reads or writes the value of one state holder; writing a value
 * recomposes every composable that reads it.
 */
private fun getServerUrl(serverUrl: MutableState<String>): String = serverUrl.value
private fun setServerUrl(serverUrl: MutableState<String>, value: String) { serverUrl.value = value }

/**
 * getStoreId, setStatusBanner and setIsError are internal, so other files in the module can use
 * them.
 */
internal fun getStoreId(storeId: MutableState<String>): String = storeId.value
private fun setStoreId(storeId: MutableState<String>, value: String) { storeId.value = value }

private fun getShowConfig(showConfig: MutableState<Boolean>): Boolean = showConfig.value
private fun setShowConfig(showConfig: MutableState<Boolean>, value: Boolean) { showConfig.value = value }

/**
 * The tab index is read and written through intValue, which avoids boxing the Int.
 */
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
    // A grant only sets cameraOpen; a denial sets the error flag and the banner, and cameraOpen
    // stays as it was.
    if (granted) setCameraOpen(cameraOpen, true)
    else {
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
    // Builds a CameraX controller with only image analysis enabled and passes each frame to an ML
    // Kit scanner for every barcode format. locked makes sure one detection reports a single code,
    // and it opens again only when the mode or busy inputs change to a non-empty mode with no busy
    // work.
    val ctx = LocalContext.current
    var locked by remember { mutableStateOf(false) }

    val cameraController = remember {
        LifecycleCameraController(ctx).apply {
            cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            // Only image analysis is enabled, so the controller supplies analysis frames and the
            // PreviewView shows the preview.
            setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
            enableTorch(torchEnabled)
        }
    }

    // Keeps the torch in step with torchEnabled after the first build; the apply block above only
    // sets the starting value.
    LaunchedEffect(torchEnabled) {
        cameraController.enableTorch(torchEnabled)
    }

    // One ML Kit client is remembered for the life of the view and closed in the dispose effect
    // below, together with the analyzer.
    val scanner = remember { BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build()
    ) }
    DisposableEffect(Unit) {
        onDispose { cameraController.clearImageAnalysisAnalyzer(); scanner.close() }
    }

    // Runs again whenever mode or isBusy changes; an empty mode or a busy state leaves the lock
    // and zoom untouched.
    LaunchedEffect(mode, isBusy) {
        if (mode.isNotEmpty() && !isBusy) {
            locked = false
            // Zoom in as far as the device allows, up to 8x.
            val maxZoom = cameraController.getZoomState().value?.maxZoomRatio ?: 8.0f
            // The zoom is capped at 8x: a device with a maximum of 10 gets 8, one with 5 gets 5,
            // and an unknown zoom state falls back to 8.
            val targetZoom = maxZoom.coerceAtMost(8.0f)
            cameraController.setZoomRatio(targetZoom) 
        }
    }

    // Called on every recomposition and replaces the previous analyzer; it runs on the main
    // executor, the same thread that reads and writes locked.
    cameraController.setImageAnalysisAnalyzer(ContextCompat.getMainExecutor(ctx)) { imageProxy ->
        @Suppress("UnsafeOptInUsageError")
        val mediaImage = imageProxy.image
        // Each frame must be closed before the next analysis frame arrives, so frames with no
        // image or that come while locked are closed at once.
        if (mediaImage == null || locked) { imageProxy.close(); return@setImageAnalysisAnalyzer }
        // The frame's rotation is passed along so ML Kit reads the image the right way up.
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

        // Frames that go to ML Kit are closed in the completion listener, after either success or
        // failure.
        scanner.process(image)
            .addOnSuccessListener { codes ->
                for (code in codes) {
                    // QR codes are skipped while a mode is active
                    val isWrongFormat = mode != "" && code.format == Barcode.FORMAT_QR_CODE
                    // With an empty mode QR codes are accepted too.
                    if (isWrongFormat) continue
                    
                    // The raw value is preferred; the display value is tried only when the raw
                    // value is missing or empty, and the first accepted code sets locked and ends
                    // the loop.
                    code.rawValue?.takeIf { it.isNotEmpty() }?.let { raw ->
                        if (!locked) { locked = true; onBarcodeFound(raw); return@addOnSuccessListener }
                    }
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
            // The context is cast to LifecycleOwner, so the view must sit inside an activity or
            // other owner; the camera then follows that lifecycle.
            cameraController.bindToLifecycle(context as LifecycleOwner)
        }
    })
}

// ── High-resolution camera (Camera2 + ZXing) ──────────────────────────────────

// Opens Camera2BarcodeController on a TextureView once its surface is ready, passes zoom and torch
// changes on, and closes it when the preview leaves the screen.
@Composable
fun HighResCameraPreview(
    zoomFactor: Float,
    torchOn: Boolean,
    onResolution: (String) -> Unit,
    onBarcode: (String) -> Unit
) {
    val context = LocalContext.current
    // One controller is remembered across recompositions; changes to zoom and torch go to it
    // instead of building a new one.
    val controller = remember { Camera2BarcodeController(context) }
    // Runs on the first composition and whenever either value changes.
    LaunchedEffect(zoomFactor, torchOn) { controller.updateControls(zoomFactor, torchOn) }
    // Closes the controller when the preview leaves composition; onSurfaceTextureDestroyed below
    // can also close it when the surface goes away.
    DisposableEffect(controller) { onDispose { controller.close() } }

    AndroidView(modifier = Modifier.fillMaxWidth().height(280.dp), factory = { ctx ->
        TextureView(ctx).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    // Reads arrive on the camera thread; the screen takes them on the main thread.
                    val main = ContextCompat.getMainExecutor(ctx)
                    // zoomFactor and torchOn are the values seen when the factory ran; later
                    // changes reach the controller only through updateControls.
                    controller.open(surface, zoomFactor, torchOn, onResolution) { code -> main.execute { onBarcode(code) } }
                }
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
                // Returning true lets the TextureView release the SurfaceTexture once the
                // controller is closed.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { controller.close(); return true }
                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
            }
        }
    })
}

// Runs the scanner action chosen by the selected tab: binding a tag, auditing a tag, flashing its
// LED or unbinding it, each launched in the given scope.
private fun executeAction(
    scannedRaw: String,
    selectedTab: Int,
    itemBarcode: MutableState<String>,
    tagCode: MutableState<String>,
    ledColor: MutableIntState,
    storeId: MutableState<String>,
    isBusy: MutableState<Boolean>,
    statusBanner: MutableState<String>,
    isError: MutableState<Boolean>,
    history: SnapshotStateList<String>,
    apiClient: PortalApiClient,
    scope: CoroutineScope,
    onBeep: () -> Unit
) {
    // Beeps before the branch, even when the branch only stores a code.
    onBeep()
    when (selectedTab) {
        0 -> {
            // BINDING: first scan = item EAN, second scan = tag code.
            if (itemBarcode.value.isBlank()) {
                // With no item yet, the code is normalized as a product and stored as step 1; no
                // request is sent.
                val ean = PdaScannerManager.normalizeCode(scannedRaw, expectProduct = true)
                itemBarcode.value = ean
                isError.value = false
                statusBanner.value = "Paso 2: Escanea ahora el código del FLEJE para $ean"
            } else {
                // The tag and the stored item are normalized again right before sending, so a
                // hand-typed item code goes through the same normalizeCode call as a scanned one.
                val tag = PdaScannerManager.normalizeCode(scannedRaw, expectProduct = false)
                tagCode.value = tag
                val ean = PdaScannerManager.normalizeCode(itemBarcode.value, expectProduct = true)
                scope.launch {
                    // The busy flag is set inside the coroutine, and every branch clears it after
                    // runCatching on both success and failure.
                    isBusy.value = true
                    runCatching {
                        apiClient.bindTag(storeId.value, ean, tag)
                    }.onSuccess { resp ->
                        isError.value = false
                        // A missing synced price shows the word "actualizado"; a price goes
                        // through formatCop.
                        val priceText = resp.synced_price?.let { formatCop(it) } ?: "actualizado"
                        statusBanner.value = "OK: $ean → Fleje ${resp.tag_code} ($priceText)"
                        history.add(0, "✔ $ean → ${resp.tag_code} ($priceText)")
                        // Both fields are cleared only on success, so the next scan starts again
                        // at step 1; after a failure the codes stay for a retry.
                        itemBarcode.value = ""
                        tagCode.value = ""
                    }.onFailure { e ->
                        isError.value = true
                        statusBanner.value = "Error vinculando: ${e.message}"
                    }
                    isBusy.value = false
                }
            }
        }
        1 -> {
            // AUDIT: single scan → look up current assignment.
            val tag = PdaScannerManager.normalizeCode(scannedRaw, expectProduct = false)
            // Audit needs no store id, only the normalized tag.
            tagCode.value = tag
            scope.launch {
                isBusy.value = true
                runCatching { apiClient.auditTag(tag) }.onSuccess { resp ->
                    isError.value = false
                    // The item comes back as a map; with no item the title is "Sin producto" and
                    // the price "-".
                    val title = resp.item?.get("itemTitle")?.toString() ?: "Sin producto"
                    // The price is used only if it is a Number; e.g. 4500 prints through
                    // formatCop, while a string value gives "-".
                    val price = (resp.item?.get("price") as? Number)?.toDouble()
                    val priceText = price?.let { formatCop(it) } ?: "-"
                    val spec = resp.item?.get("spec")?.toString() ?: ""
                    // With spec "1L" the banner ends "(1L)"; with a blank spec it ends in a
                    // trailing space.
                    statusBanner.value = "$tag: $title · $priceText ${if (spec.isNotBlank()) "($spec)" else ""}"
                    history.add(0, "ℹ $tag → $title ($priceText)")
                }.onFailure { e ->
                    isError.value = true
                    statusBanner.value = "Error auditando: ${e.message}"
                }
                isBusy.value = false
            }
        }
        2 -> {
            val tag = PdaScannerManager.normalizeCode(scannedRaw, expectProduct = false)
            tagCode.value = tag
            scope.launch {
                isBusy.value = true
                // The colour is read when the request starts, so the last LED button pressed
                // before the action decides it.
                runCatching { apiClient.flashLed(storeId.value, tag, ledColor.intValue) }
                    .onSuccess {
                        isError.value = false
                        // The banner text is fixed and does not come from the response.
                        statusBanner.value = "LED encendido 30s en $tag"
                        history.add(0, "💡 LED $tag")
                    }.onFailure { e ->
                        isError.value = true
                        statusBanner.value = "Error LED: ${e.message}"
                    }
                isBusy.value = false
            }
        }
        3 -> {
            val tag = PdaScannerManager.normalizeCode(scannedRaw, expectProduct = false)
            tagCode.value = tag
            scope.launch {
                isBusy.value = true
                // Success only changes the banner and the history; the tag field keeps the unbound
                // code.
                runCatching { apiClient.unbindTag(storeId.value, tag) }
                    .onSuccess {
                        isError.value = false
                        statusBanner.value = "Fleje $tag desvinculado"
                        history.add(0, "✖ Desvinculado $tag")
                    }.onFailure { e ->
                        isError.value = true
                        statusBanner.value = "Error desvinculando: ${e.message}"
                    }
                isBusy.value = false
            }
        }
    }
}

// Runs the action for the current tag code.
private fun onExecuteClick(tagCode: MutableState<String>, executeAction: (String) -> Unit) {
    executeAction(tagCode.value)
}

/**
 * Shows the label of the selected tab; an index outside the list throws IndexOutOfBoundsException.
 */
@Composable
internal fun RowScope.tabButtonContent(tabs: List<String>, selectedTab: MutableIntState) {
    Text(tabs[selectedTab.intValue])
}

/**
 * Adds one HistoryRow per entry in list order, which is newest first since entries go in at index
 * 0.
 */
private fun LazyListScope.historyItems(history: SnapshotStateList<HistoryEvent>) {
    items(history) { event -> HistoryRow(event) }
}

private fun dismissConfig(showConfig: MutableState<Boolean>) {
    showConfig.value = false
}

/**
 * Draws the URL and store draft fields with labels and 8 dp spacing, writing straight into the
 * given draft states.
 */
@Composable
private fun configFields(tmpUrl: MutableState<String>, tmpStore: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = tmpUrl.value,
            onValueChange = { tmpUrl.value = it },
            label = serverUrlLabel
        )
        OutlinedTextField(
            value = tmpStore.value,
            onValueChange = { tmpStore.value = it },
            label = storeIdLabel
        )
    }
}

/**
 * Trims both drafts before saving, then sets the client's base URL before starting the coroutine,
 * so saveStoreConfig connects to the new server; the dialog closes before the connection result
 * arrives.
 */
@Composable
private fun saveButton(
    apiClient: PortalApiClient,
    scope: CoroutineScope,
    tmpUrl: MutableState<String>,
    serverUrl: MutableState<String>,
    tmpStore: MutableState<String>,
    storeId: MutableState<String>,
    showConfig: MutableState<Boolean>,
    statusBanner: MutableState<String>,
    isError: MutableState<Boolean>
) {
    Button(onClick = {
        serverUrl.value = tmpUrl.value.trim()
        storeId.value = tmpStore.value.trim()
        apiClient.baseUrl = serverUrl.value
        showConfig.value = false
        scope.launch { saveStoreConfig(apiClient, storeId, statusBanner, isError) }
    }) { Text(saveLabel) }
}

/**
 * Closes the dialog without touching the saved values.
 */
@Composable
private fun cancelButton(showConfig: MutableState<Boolean>) {
    TextButton(onClick = { showConfig.value = false }) { Text(cancelLabel) }
}

// A history entry, shown as the screen's history shows it: one line of text.
private typealias HistoryEvent = String

/**
 * Renders one history entry as plain text.
 */
@Composable
private fun HistoryRow(event: HistoryEvent) {
    Text(event)
}

/**
 * Labels are kept as composable lambdas so they can be passed straight to the label parameter of
 * OutlinedTextField.
 */
private val serverUrlLabel: @Composable () -> Unit = { Text("URL del servidor") }
private val storeIdLabel: @Composable () -> Unit = { Text("Tienda") }
private const val saveLabel = "Guardar"
private const val cancelLabel = "Cancelar"

// Connects to the client's current URL and reports the result in the banner, as Guardar does.
private suspend fun saveStoreConfig(
    apiClient: PortalApiClient,
    storeId: MutableState<String>,
    statusBanner: MutableState<String>,
    isError: MutableState<Boolean>
) {
    // Unlike the dialog in EslScannerApp, this does not set baseUrl itself and relies on the
    // caller having set it.
    runCatching { apiClient.connect() }
        .onSuccess { setIsError(isError, false); setStatusBanner(statusBanner, "Conectado · " + getStoreId(storeId)) }
        .onFailure { setIsError(isError, true); setStatusBanner(statusBanner, "Sin conexión: ${it.message}") }
}

// --- Helpers de formato ---

internal fun formatCop(value: Double): String {
    // Builds a new integer formatter for the Spanish-Colombia locale on each call.
    val fmt = NumberFormat.getIntegerInstance(Locale("es", "CO"))
    // toLong truncates toward zero, so 1999.99 is formatted as 1999; the dollar sign is added in
    // front of the grouped digits.
    return "$" + fmt.format(value.toLong())
}
