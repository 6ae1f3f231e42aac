/*
 * Runs a Compose screen that binds product barcodes to shelf labels and tests label LEDs against a
 * portal server. TiendasActivity builds a PortalApiClient from the "ESL_Settings" preferences,
 * hosts EslScannerApp, owns the beep tone and routes hardware trigger key releases into the
 * composable's executeAction. Camera reads, the trigger and the manual button all pass through
 * handleScanAction, which treats the selected tab as the current step. Tab 0 stores the EAN and
 * moves to tab 1, tabs 1 and 2 send the label with that EAN to bindTag, and tab 3 only fills the
 * label field. ConfigDialog edits the host, port and store id and writes them back to the same
 * preferences.
 */
package com.dalrefen.esl

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Paleta de colores del cliente
private val SurfaceBg = Color(0xFFF2EFE8)

/**
 * Hosts the scanner UI and connects the device's hardware keys and tone generator to it.
 */
class TiendasActivity : ComponentActivity() {

    // Set by EslScannerApp through onTriggerReady and null until the first composition; a trigger
    // release before then is still consumed but does nothing.
    private var hardwareTriggerCallback: ((String) -> Unit)? = null
    // Created lazily on the first beep and reused afterwards, so one generator serves the activity
    // until onDestroy releases it.
    private var toneGen: ToneGenerator? = null

    // Only the release of L1 or DPAD_CENTER counts as a trigger, so a held key fires once, and the
    // press itself still goes to super. The trigger supplies the fixed string "SHOP-PROMO-HW" as
    // the read code, which handleScanAction then normalizes like any camera read.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        if (event.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            hardwareTriggerCallback?.invoke("SHOP-PROMO-HW")
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The same preferences object goes to the client and to the composable, so ConfigDialog
        // writes to the store the client was built from.
        val prefs = getSharedPreferences("ESL_Settings", Context.MODE_PRIVATE)
        val apiClient = PortalApiClient(prefs)

        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Navy, background = SurfaceBg)) {
                // The trailing lambda receives executeAction on each composition and stores it as
                // the hardware callback. onBeep plays a 150 ms beep at volume 100 on the music
                // stream.
                EslScannerApp(
                    prefs, apiClient,
                    onBeep = {
                        (toneGen ?: ToneGenerator(AudioManager.STREAM_MUSIC, 100).also { toneGen = it })
                            .startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                    }
                ) { hardwareTriggerCallback = it }
            }
        }
    }

    override fun onDestroy() {
        // Frees the generator made by the first beep; if no beep ever ran, toneGen is null and
        // nothing happens.
        toneGen?.release()
        super.onDestroy()
    }
}

/**
 * Holds all screen state in remembered Compose state and passes a snapshot of it into
 * handleScanAction on each read.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EslScannerApp(
    prefs: SharedPreferences,
    apiClient: PortalApiClient,
    onBeep: () -> Unit,
    onTriggerReady: ((String) -> Unit) -> Unit
) {
    val context = LocalContext.current
    val coScope = rememberCoroutineScope()

    var showConfig by remember { mutableStateOf(false) }
    // The tab index doubles as the scan step: 0 product, 1 zoom capture, 2 manual, 3 LED test, in
    // the order of tabs.
    var selectedTab by remember { mutableIntStateOf(0) }
    var cameraOpen by remember { mutableStateOf(false) }
    var torchOn by remember { mutableStateOf(false) }
    var cameraRes by remember { mutableStateOf("MEDIA") }
    // Forwarded to HighResCameraPreview; it changes only through the tab 1 buttons and keeps its
    // value across tab changes and camera closes.
    var zoomFactor by remember { mutableFloatStateOf(0f) }

    var fetchedItemBarcode by remember { mutableStateOf("") }
    var scannedTagCode by remember { mutableStateOf("") }
    var statusBanner by remember { mutableStateOf("Paso 1: Escanea EAN") }
    var isError by remember { mutableStateOf(false) }
    // True only while flashLed runs; while it is set, the status card shows the processing text
    // and handleScanAction drops every read.
    var isBusy by remember { mutableStateOf(false) }
    // Read once when the state is first created, with "004" when the key is missing.
    var storeId by remember { mutableStateOf(prefs.getString("store_id", "004") ?: "004") }
    var scanHistory = remember { mutableStateListOf<String>() }

    // Starts at 0x02, the same value the OFF button uses, so OFF is bold when the LED tab first
    // opens.
    var activeLedColor by remember { mutableIntStateOf(0x02) }

    // Passes current values plus setters; handleScanAction works on copies, so its changes come
    // back only through the setter lambdas.
    fun executeAction(code: String) {
        handleScanAction(
            coScope, onBeep, selectedTab, statusBanner, isError, isBusy,
            { fetchedItemBarcode = it }, { scannedTagCode = it }, apiClient, storeId,
            { selectedTab = it }, { statusBanner = it }, scanHistory, { activeLedColor = it }, fetchedItemBarcode, code
        )
    }
    // Runs on every recomposition, so the activity's callback is replaced with this composition's
    // executeAction each time.
    onTriggerReady(::executeAction)

    // A denial leaves cameraOpen false.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraOpen = true
    }

    // The index order here must match the tab numbers tested in handleScanAction and in the when
    // below.
    val tabs = listOf("1. Producto", "2. Zoom", "3. Manual", "4. Luz")

    Column(modifier = Modifier.fillMaxSize().background(SurfaceBg)) {
        TopAppBar(
            title = { Text("ESL Tiendas", fontWeight = FontWeight.Bold, color = Color.White) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Navy),
            actions = { IconButton(onClick = { showConfig = true }) { Icon(Icons.Default.Settings, "Config", tint = Color.White) } }
        )
        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = Color.White,
            contentColor = Color.Black,
            divider = { HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 2.dp, color = Color(0xFFD0D0DD)) }
        ) {
            tabs.forEachIndexed { idx, label ->
                Tab(selected = selectedTab == idx, onClick = { selectedTab = idx; isError = false },
                    text = { Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold) })
            }
        }

        Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {

            // On the LED tab the camera and its button are hidden, but the hardware trigger can
            // still fill the label field there.
            if (selectedTab != 3) {
                // Closing also turns the torch off, so reopening starts dark; opening checks the
                // CAMERA permission and asks for it only when it is missing.
                Button(
                    onClick = {
                        if (cameraOpen) { cameraOpen = false; torchOn = false }
                        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) cameraOpen = true
                        else permLauncher.launch(Manifest.permission.CAMERA)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (cameraOpen) "Cerrar Cámara" else "Cámara Alta Res.", fontSize = 12.sp) }

                if (cameraOpen) {
                    Spacer(Modifier.height(8.dp))
                    // Each decoded code goes through executeAction, so camera reads follow the
                    // same tab rules as the trigger; onResolution records a text label in
                    // cameraRes.
                    HighResCameraPreview(
                        onResolution = { res -> cameraRes = res },
                        zoomFactor = zoomFactor,
                        torchOn = torchOn
                    ) { code -> executeAction(code) }

                    // Zoom and torch controls appear only on tab 1 and only while the camera is
                    // open.
                    if (selectedTab == 1) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly
                        ) {
                            // The bold label is picked by exact float equality, which holds
                            // because zoomFactor is set only from these literals or its initial
                            // 0f.
                            listOf(Pair("W", 0f), Pair("1x", 0.05f), Pair("2x", 0.5f)).forEach { (lbl, z) ->
                                OutlinedButton(onClick = { zoomFactor = z }) { Text(lbl, fontWeight = if (zoomFactor == z) FontWeight.ExtraBold else FontWeight.Normal) }
                            }
                            OutlinedButton(onClick = { torchOn = !torchOn }) { Text(if (torchOn) "Luz ON" else "Luz OFF") }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // The border turns red when isError is set; any tab click resets it to false.
            Card(modifier = Modifier.fillMaxWidth().border(2.dp, if (isError) Color.Red else Navy, RoundedCornerShape(8.dp)), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                // While a flash request runs, the busy text replaces the banner, and the banner
                // returns afterwards.
                Text(
                    text = if (isBusy) "Procesando con servidor..." else statusBanner,
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    color = if (isError) PromoRed else Navy,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(20.dp))

            when (selectedTab) {
                1 -> {
                    Text("Captura Código ESL", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                }
                2 -> {
                    Text("Entrada Manual", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                    Spacer(Modifier.height(16.dp))
                    // Both fields share state with the scans, so a camera or trigger read fills
                    // them and typing here changes what the next bind sends.
                    OutlinedTextField(value = fetchedItemBarcode, onValueChange = { fetchedItemBarcode = it }, label = { Text("1. Producto (EAN):") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(value = scannedTagCode, onValueChange = { scannedTagCode = it }, label = { Text("2. Etiqueta (ESL):") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // On tab 2, executeAction normalizes the typed label as a tag and binds it
                        // with the trimmed EAN field; for example, EAN " 7701234" and label "A1"
                        // lead to bindTag(storeId, "7701234", normalized "A1"). The button needs a
                        // non-empty label, but a blank EAN only resets the banner to step 1.
                        Button(onClick = { executeAction(scannedTagCode) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Navy), enabled = scannedTagCode.isNotEmpty()) { Text("EJECUTAR VÍNCULO", fontWeight = FontWeight.Bold) }
                        // Clears both fields and the banner; the history list is left unchanged.
                        OutlinedButton(onClick = { fetchedItemBarcode = ""; scannedTagCode = ""; statusBanner = "Paso 1: Escanea EAN" }, modifier = Modifier.weight(1f)) { Text("BORRAR DATOS") }
                    }
                }
                3 -> {
                    Text("Test de Hardware LED", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                    Spacer(Modifier.height(16.dp))

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // These values are sent unchanged to flashLed as the colour
                        // argument.
                        listOf(Pair("OFF", 0x02), Pair("ROJO", 0x0A), Pair("VERDE", 0x0B), Pair("AZUL", 0x0C)).forEach { (lbl, c) ->
                            OutlinedButton(onClick = { activeLedColor = c }) { Text(lbl, fontSize = 11.sp, fontWeight = if (activeLedColor == c) FontWeight.Bold else FontWeight.Normal) }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Shares scannedTagCode with the bind tabs, so a label read earlier is already
                    // filled in here.
                    OutlinedTextField(value = scannedTagCode, onValueChange = { scannedTagCode = it }, label = { Text("Identificador ESL") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(12.dp))
                    // Sends the store id, the label exactly as typed and the chosen colour code;
                    // this path does not normalize the label.
                    Button(
                        onClick = {
                            coScope.launch {
                                // isBusy brackets the suspend call, so reads are ignored and the
                                // card shows the processing text until flashLed returns.
                                isBusy = true
                                apiClient.flashLed(storeId, scannedTagCode, activeLedColor)
                                isBusy = false
                            }
                        },
                        enabled = scannedTagCode.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = PromoRed)
                    ) { Text("ENVIAR COMANDO LUZ") }
                }
            }
        }
    }
    // The dialog leaves composition when closed, so its host and port fields are re-read from
    // prefs each time it opens.
    if (showConfig) {
        ConfigDialog(storeId, { storeId = it }, prefs) { showConfig = false }
    }
}

// Takes one read on the given tab: "1. Producto" takes the EAN, "2. Zoom" and "3. Manual" take the
// label and bind it to the EAN held, "4. Luz" only fills the label. A read while busy is ignored.
fun handleScanAction(
    scope: CoroutineScope,
    onBeep: () -> Unit,
    selectedTab: Int,
    statusBanner: String,
    isError: Boolean,
    isBusy: Boolean,
    setItemBarcode: (String) -> Unit,
    setTagCode: (String) -> Unit,
    apiClient: PortalApiClient,
    storeId: String,
    setSelectedTab: (Int) -> Unit,
    setStatusBanner: (String) -> Unit,
    history: SnapshotStateList<String>,
    setLedColor: (Int) -> Unit,
    itemBarcode: String,
    code: String
) {
    // Tests the flag value passed in, which is the busy state at the moment of the read.
    if (isBusy) return
    // Every accepted read beeps before any branch, including reads on the LED tab.
    onBeep()
    // The code is normalized as a product, and switching to tab 1 makes the next read count as a
    // label.
    if (selectedTab == 0) {
        val ean = PdaScannerManager.normalizeCode(code, expectProduct = true)
        setItemBarcode(ean)
        setStatusBanner("Paso 2: Escanea ahora el código del FLEJE para $ean")
        setSelectedTab(1)
        return
    }
    // From here the code counts as a label on tabs 1, 2 and 3.
    val tag = PdaScannerManager.normalizeCode(code, expectProduct = false)
    setTagCode(tag)
    // The LED tab only needs the label filled for flashLed, so no bind runs.
    if (selectedTab == 3) return
    val ean = itemBarcode.trim()
    // With no EAN there is nothing to bind; the label stays filled and the banner points back to
    // step 1.
    if (ean.isBlank()) {
        setStatusBanner("Paso 1: Escanea EAN")
        return
    }
    // ean, tag, storeId and selectedTab are captured now, so a later tab change or new scan does
    // not alter this request. A thrown exception ends in the error banner with its message and
    // leaves both fields filled for a retry.
    scope.launch {
        runCatching { apiClient.bindTag(storeId, ean, tag) }
            .onSuccess { resp ->
                val priceText = resp.synced_price?.let { formatCop(it) } ?: "actualizado"
                setStatusBanner("OK: $ean → Fleje ${resp.tag_code} ($priceText)")
                // Inserting at index 0 keeps the newest bind first.
                history.add(0, "✔ $ean → ${resp.tag_code} ($priceText)")
                setItemBarcode("")
                setTagCode("")
                // Only the camera flow on tab 1 returns to step 1; the manual tab stays open with
                // empty fields.
                if (selectedTab == 1) setSelectedTab(0)
            }.onFailure { e -> setStatusBanner("Error vinculando: ${e.message}") }
    }
}

@Composable
fun ConfigDialog(storeId: String, onStoreIdChange: (String) -> Unit, prefs: SharedPreferences, onClose: () -> Unit) {
    // Kept under "portal_url"; the same default applies when the key is missing or getString
    // yields null.
    val host = remember { mutableStateOf(prefs.getString("portal_url", "192.168.100.236") ?: "192.168.100.236") }
    val port = remember { mutableStateOf(prefs.getString("portal_port", "5000") ?: "5000") }

    // confirmButton is left empty and both actions sit in the dismiss slot, so Cancelar and
    // GUARDAR share one row; tapping outside closes the dialog like Cancelar does.
    AlertDialog(onDismissRequest = onClose, confirmButton = {}, title = { Text("Configuración Servidor") }, text = {
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            OutlinedTextField(value = host.value, onValueChange = { host.value = it }, label = { Text("IP del Servidor") })
            OutlinedTextField(value = port.value, onValueChange = { port.value = it }, label = { Text("Puerto") })
            // Store id edits reach the screen's storeId at once through onStoreIdChange, and
            // Cancelar closes without writing prefs and without restoring the earlier value.
            OutlinedTextField(value = storeId, onValueChange = onStoreIdChange, label = { Text("ID Tienda") })
        }
    }, dismissButton = {
        Row {
            TextButton(onClick = onClose) { Text("Cancelar") }
            // Writes all three keys in one editor; apply() updates the in-memory values at once
            // and writes to disk in the background.
            TextButton(onClick = {
                prefs.edit().putString("portal_url", host.value).putString("portal_port", port.value).putString("store_id", storeId).apply()
                onClose()
            }) { Text("GUARDAR") }
        }
    })
}
