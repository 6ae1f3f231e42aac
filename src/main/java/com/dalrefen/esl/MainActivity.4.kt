package com.dalrefen.esl

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the scanner action chosen by the selected tab: binding a tag, auditing a tag, flashing its
// LED or unbinding it, each launched in the given scope.

// ──────────────────────────────────────────────────────────────
// UI
// ──────────────────────────────────────────────────────────────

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
    onBeep()
    // Tabs other than 0–3 only beep and change no state.
    when (selectedTab) {
        0 -> {
            // BINDING: first scan = item EAN, second scan = tag code.
            if (itemBarcode.value.isBlank()) {
                val ean = PdaScannerManager.normalizeCode(scannedRaw, isEan = true)
                itemBarcode.value = ean
                isError.value = false
                statusBanner.value = "Paso 2: Escanea ahora el código del FLEJE para $ean"
            } else {
                val tag = PdaScannerManager.normalizeCode(scannedRaw, isEan = false)
                tagCode.value = tag
                // The EAN is fixed before launching, but the store id is read inside the
                // coroutine. A scan arriving mid-request cannot change which item is bound.
                val ean = itemBarcode.value.trim()
                scope.launch {
                    isBusy.value = true
                    runCatching {
                        apiClient.bindTag(storeId.value, ean, tag)
                    }.onSuccess { resp ->
                        isError.value = false
                        // A null synced_price still counts as success and shows "actualizado"
                        // instead of an amount.
                        val priceText = resp.synced_price?.let { formatCop(it) } ?: "actualizado"
                        statusBanner.value = "OK: $ean → Fleje ${resp.tag_code} ($priceText)"
                        // History is newest first; each entry is inserted at index 0.
                        history.add(0, "✔ $ean → ${resp.tag_code} ($priceText)")
                        // Both fields are cleared only on success. After a failed bind the EAN
                        // stays set, so the next scan is taken as a tag again and the bind can be
                        // retried without rescanning the item.
                        itemBarcode.value = ""
                        tagCode.value = ""
                    }.onFailure { e ->
                        isError.value = true
                        statusBanner.value = "Error vinculando: ${e.message}"
                    }
                    // This runs after success or failure alike, because runCatching does not
                    // rethrow what the call threw.
                    isBusy.value = false
                }
            }
        }
        1 -> {
            // AUDIT: single scan → look up current assignment.
            val tag = PdaScannerManager.normalizeCode(scannedRaw, isEan = false)
            tagCode.value = tag
            scope.launch {
                isBusy.value = true
                runCatching { apiClient.auditTag(tag) }.onSuccess { resp ->
                    isError.value = false
                    val title = resp.item?.get("itemTitle")?.toString() ?: "Sin producto"
                    // Only a numeric price is formatted; any other type shows "-".
                    val price = (resp.item?.get("price") as? Number)?.toDouble()
                    val priceText = price?.let { formatCop(it) } ?: "-"
                    val spec = resp.item?.get("spec")?.toString() ?: ""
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
            val tag = PdaScannerManager.normalizeCode(scannedRaw, isEan = false)
            tagCode.value = tag
            scope.launch {
                isBusy.value = true
                // The LED colour is read when the request starts, not at scan time.
                runCatching { apiClient.flashLed(storeId.value, tag, ledColor.intValue) }
                    .onSuccess {
                        isError.value = false
                        // The 30s in the text is fixed wording; no duration is sent with the
                        // request.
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
            val tag = PdaScannerManager.normalizeCode(scannedRaw, isEan = false)
            tagCode.value = tag
            scope.launch {
                isBusy.value = true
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
