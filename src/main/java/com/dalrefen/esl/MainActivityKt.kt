package com.dalrefen.esl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the action for the current tag code.
private fun onExecuteClick(tagCode: MutableState<String>, executeAction: (String) -> Unit) {
    executeAction(tagCode.value)
}

@Composable
internal fun RowScope.tabButtonContent(tabs: List<String>, selectedTab: MutableIntState) {
    // selectedTab must stay a valid index into tabs, or this throws.
    Text(tabs[selectedTab.intValue])
}

// -- Extracted composable blocks --

private fun LazyListScope.historyItems(history: SnapshotStateList<HistoryEvent>) {
    items(history) { event -> HistoryRow(event) }
}

private fun dismissConfig(showConfig: MutableState<Boolean>) {
    showConfig.value = false
}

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
    // Both fields are trimmed before they are stored. apiClient.baseUrl is set before the launch,
    // so saveStoreConfig already runs against the new server URL. The dialog closes at once, and
    // the result shows up later through statusBanner and isError.
    Button(onClick = {
        serverUrl.value = tmpUrl.value.trim()
        storeId.value = tmpStore.value.trim()
        apiClient.baseUrl = serverUrl.value
        showConfig.value = false
        scope.launch { saveStoreConfig(apiClient, storeId, statusBanner, isError) }
    }) { Text(saveLabel) }
}

@Composable
private fun cancelButton(showConfig: MutableState<Boolean>) {
    TextButton(onClick = { showConfig.value = false }) { Text(cancelLabel) }
}

// --- Helpers de formato ---

private fun formatCop(value: Double): String {
    // toLong() drops the fraction before formatting, so 1999.7 prints as "$1.999". Colombian
    // grouping uses dots, so 1234567.0 gives "$1.234.567". A negative value puts the sign after
    // the dollar, as in "$-5".
    val fmt = NumberFormat.getIntegerInstance(Locale("es", "CO"))
    return "$" + fmt.format(value.toLong())
}
