package com.dalrefen.esl

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

private val Navy = Color(0xFF0F2544)
private val Sky = Color(0xFF0284C7)
private val OkGreen = Color(0xFF16A34A)
private val PromoRed = Color(0xFFDC2626)
private val SlateBg = Color(0xFFF1F5F9)

@Composable
private fun EslScannerApp(
    scannerManager: PdaScannerManager,
    apiClient: PortalApiClient,
    onBeep: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var serverUrl by remember { mutableStateOf("https://esl.acme.example") }
    var storeId by remember { mutableStateOf("DEMO") }
    var showConfig by remember { mutableStateOf(false) }

    var selectedTab by remember { mutableIntStateOf(0) }
    var cameraOpen by remember { mutableStateOf(false) }
    var zoomFactor by remember { mutableFloatStateOf(2.0f) }
    var torchOn by remember { mutableStateOf(false) }
    var cameraRes by remember { mutableStateOf("") }
    
    var itemBarcode by remember { mutableStateOf("") }
    var tagCode by remember { mutableStateOf("") }
    var ledColor by remember { mutableIntStateOf(2) } // Verde por defecto

    var statusBanner by remember { mutableStateOf("Listo · Escanea con Láser PDA o abre Cámara") }
    var isError by remember { mutableStateOf(false) }
    var isBusy by remember { mutableStateOf(false) }

    // Historial de escaneos recientes.
    val history = remember { mutableStateListOf<String>() }

    // Reparte una lectura del láser o de la cámara según la pestaña activa.
    fun onScanned(code: String) {
        onBeep()
        isError = false
        // On the link tab the first read fills the item only while it is blank; every later read,
        // and every read on other tabs, replaces the tag.
        if (selectedTab == 0 && itemBarcode.isBlank()) {
            itemBarcode = code
            statusBanner = "Artículo $code · escanea la etiqueta"
        } else {
            tagCode = code
            statusBanner = "Etiqueta $code"
        }
        // Newest entries go first, so the list shows the latest scan at the top.
        history.add(0, code)
    }

    // Anota en el historial la acción de la pestaña activa para la etiqueta dada.
    fun runAction(tag: String) {
        // Returns while busy so one action is not logged twice; the buttons are also disabled
        // while busy.
        if (isBusy) return
        onBeep()
        isError = false
        // Tab 0 pairs the item with the tag, and tab 2 appends the chosen LED id. Auditar and
        // Soltar log only the tag.
        val detail = when (selectedTab) {
            0 -> "$itemBarcode → $tag"
            2 -> "$tag · LED $ledColor"
            else -> tag
        }
        history.add(0, "$storeId · $detail")
        statusBanner = "Listo · $detail"
    }

    // Permiso de cámara (runtime).
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraOpen = true else { isError = true; statusBanner = "Permiso de cámara denegado" }
    }

    // Pausar el láser mientras la configuración está abierta.
    LaunchedEffect(showConfig) { scannerManager.setEnabled(!showConfig) }

    // Conexión inicial al arranque.
    LaunchedEffect(Unit) {
        // Runs once on first composition with the initial URL. Later changes go through the
        // settings dialog instead.
        runCatching { apiClient.setBaseUrl(serverUrl); apiClient.connect() }
            .onSuccess { statusBanner = "Conectado · " + storeId }
            .onFailure { isError = true; statusBanner = "Sin conexión inicial: ${it.message}" }
    }

    // Lecturas del láser PDA.
    LaunchedEffect(Unit) {
        // Collection suspends for as long as this composable stays composed and is cancelled when
        // it leaves. Laser reads take the same path as camera reads.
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
            TextButton(onClick = { showConfig = true }) { Text("⚙") }
        }

        // ── PESTAÑAS ───────────────────────────────────────────────────────
        val tabs = listOf("Vincular", "Auditar", "LED", "Soltar")
        TabRow(selectedTabIndex = selectedTab) {
            // Switching tabs clears the error state but keeps both codes, so a tag scanned on one
            // tab carries over to the next.
            tabs.forEachIndexed { i, t ->
                Tab(selected = selectedTab == i, onClick = { selectedTab = i; isError = false }, text = { Text(t, fontSize = 12.sp, fontWeight = FontWeight.Bold) })
            }
        }

        // ── PANEL OPERATIVO ────────────────────────────────────────────────
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            
            // Controles de Láser vs Cámara
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The zoom is shown as a whole number, for example 2.0f becomes "2x".
                val laserLabel = if (cameraOpen) "Cámara $cameraRes (${zoomFactor.toInt()}x)" else "Láser PDA Activo"
                Text(laserLabel, color = OkGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                
                Button(onClick = {
                    if (cameraOpen) {
                        // Closing the camera also turns off the torch, so reopening never starts
                        // with it lit.
                        cameraOpen = false
                        torchOn = false
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // The permission is already granted, so the camera opens without
                        // prompting. Otherwise the launcher callback opens it once access is
                        // granted.
                        cameraOpen = true
                    } else {
                        permLauncher.launch(Manifest.permission.CAMERA)
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = if (cameraOpen) PromoRed else Sky)) {
                    Text(if (cameraOpen) "Cerrar" else "Abrir cámara")
                }
            }

            if (cameraOpen) {
                // The preview reports its resolution back for the label, and its reads go through
                // the same handler as the laser.
                HighResCameraPreview(zoomFactor, torchOn, { cameraRes = it }) { code ->
                    onScanned(code)
                }
                
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Exact float comparison for the bold label works because zoom is only ever
                    // set from these same literals.
                    listOf(1f to "1x", 2f to "2x", 3f to "3x").forEach { (z, lbl) ->
                        OutlinedButton(onClick = { zoomFactor = z }, modifier = Modifier.weight(1f)) { Text(lbl, fontWeight = if (zoomFactor == z) FontWeight.Bold else FontWeight.Normal) }
                    }
                    OutlinedButton(onClick = { torchOn = !torchOn }) { Text(if (torchOn) "Linterna ✓" else "Linterna") }
                }
            }

            // Cuadro de estado
            Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = Color(if (isError) 0xFFFEE2E2 else 0xFFE0F2FE))) {
                Text(statusBanner, modifier = Modifier.padding(10.dp), color = if (isError) PromoRed else Navy)
                if (isBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            // Only the link tab shows an item field; the other tabs work on the tag alone.
            if (selectedTab == 0) {
                OutlinedTextField(value = itemBarcode, onValueChange = { itemBarcode = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Código de Barras") }, singleLine = true)
                OutlinedTextField(value = tagCode, onValueChange = { tagCode = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Etiqueta / Serial") }, singleLine = true)

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Linking needs both an item and a tag. Spaces alone count as blank.
                    Button(
                        onClick = { runAction(tagCode) },
                        modifier = Modifier.weight(1f),
                        enabled = !isBusy && !itemBarcode.isBlank() && !tagCode.isBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = OkGreen)
                    ) { Text("Vincular") }
                    // Clearing both fields makes the next scan on this tab fill the item again.
                    OutlinedButton(onClick = { itemBarcode = ""; tagCode = ""; statusBanner = "Campos limpiados" }) { Text("Limpiar") }
                }
            } else {
                // Selector de colores LED
                if (selectedTab == 2) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The stored value is the numeric id paired with each label, not the list
                        // position. The default of 2 matches Verde.
                        listOf(1 to "Rojo", 2 to "Verde", 3 to "Azul", 4 to "Amarillo", 8 to "Blanco").forEach { (id, lbl) ->
                            OutlinedButton(onClick = { ledColor = id }, modifier = Modifier.weight(1f)) { Text(lbl, fontSize = 11.sp, fontWeight = if (ledColor == id) FontWeight.Bold else FontWeight.Normal) }
                        }
                    }
                }

                // This field edits the same tag state as the link tab.
                OutlinedTextField(value = tagCode, onValueChange = { tagCode = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Etiqueta / Serial") }, singleLine = true)

                // The button text reuses the tab title, so it always names the action being run.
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
        // Seeded from the saved values each time the dialog opens, so Cancelar or dismissing it
        // discards edits.
        var tmpUrl by remember { mutableStateOf(serverUrl) }
        var tmpStore by remember { mutableStateOf(storeId) }
        AlertDialog(
            onDismissRequest = { showConfig = false }, confirmButton = {
                TextButton(onClick = {
                    serverUrl = tmpUrl
                    storeId = tmpStore
                    showConfig = false
                    scope.launch {
                        // The URL and store are committed before connecting, so a failed
                        // connection still keeps the new settings.
                        runCatching { apiClient.setBaseUrl(serverUrl); apiClient.connect() }
                            .onSuccess { isError = false; statusBanner = "Conectado · " + storeId }
                            .onFailure { isError = true; statusBanner = "Sin conexión: ${it.message}" }
                    }
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { showConfig = false }) { Text("Cancelar") } },
            title = { Text("Configuración") }, text = { Column { OutlinedTextField(tmpUrl, { tmpUrl = it }); OutlinedTextField(tmpStore, { tmpStore = it }) } })
    }
}
