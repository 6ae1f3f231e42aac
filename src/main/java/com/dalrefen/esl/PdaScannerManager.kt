/*
 * Turns hardware scanner output into clean barcode strings on one shared flow. Reads arrive either
 * as broadcast intents, whose payload is pulled from a fixed list of extras, or as key events,
 * which pile up in a buffer until Enter, a trailing '@' or 350 ms without keys ends the read. Both
 * paths are gated by isEnabled and end in emitScan, which strips terminators and emits on a
 * background scope. normalizeCode is applied later to pick the item or tag part out of URL and
 * "ESL:" payloads.
 */
package com.dalrefen.esl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class PdaScannerManager {
    var isEnabled: Boolean = true
    /**
     * Up to 32 reads wait for a slow collector; beyond that the oldest is dropped, so emitting
     * never suspends.
     */
    private val _scanEvents = MutableSharedFlow<String>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val scanEvents: SharedFlow<String> = _scanEvents

    private var receiver: BroadcastReceiver? = null
    private val buffer = StringBuilder()
    private val scope = CoroutineScope(Dispatchers.Default)
    private var flushJob: Job? = null

    fun registerBroadcasts(context: Context) {
        // A second call while a receiver is held does nothing, so the receiver is never registered
        // twice.
        if (receiver != null) return
        val filter = IntentFilter().apply {
            addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA")
            addAction("com.symbol.datawedge.api.RESULT_ACTION")
            addAction("com.dalrefen.esl.SCAN")
            addAction("nlscan.action.SCANNER_RESULT")
            addAction("android.intent.ACTION_DECODE_DATA")
            addAction("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED")
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // Broadcasts that arrive while disabled are discarded, not queued for later.
                if (!isEnabled || intent == null) return
                val raw = extractIntentBarcode(intent) ?: return
                emitScan(raw)
            }
        }
        // Exported so broadcasts sent by other apps, such as a scanner service, are delivered.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    fun unregisterBroadcasts(context: Context) {
        receiver?.let {
            // Failures are ignored and the field is cleared either way, so a later
            // registerBroadcasts registers again.
            try { context.unregisterReceiver(it) } catch (_: Throwable) {}
        }
        receiver = null
    }

    private fun extractIntentBarcode(intent: Intent): String? {
        // The byte payload is checked first and decoded as UTF-8; if it is missing or blank, the
        // string keys are tried in order and the first non-blank one wins.
        val rawBytes = intent.getByteArrayExtra("EXTRA_BARCODE_DECODING_DATA")
        if (rawBytes != null) {
            val txt = String(rawBytes, Charsets.UTF_8)
            if (txt.isNotBlank()) return txt
        }
        val keys = listOf("com.symbol.datawedge.data_string", "SCAN_BARCODE1", "barcode_string", "data", "EXTRA_BARCODE_DECODING_DATA")
        for (k in keys) {
            val v = intent.getStringExtra(k)
            if (!v.isNullOrBlank()) return v
        }
        return null
    }

    fun processKeyEvent(event: KeyEvent): Boolean {
        if (!isEnabled) return false
        // Keys from the on-screen keyboard are not consumed, so typing in text fields still works.
        if (event.deviceId == android.view.KeyCharacterMap.VIRTUAL_KEYBOARD) return false
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || event.keyCode == KeyEvent.KEYCODE_MENU) return false
        // A multi-character event carries the whole read, so it is emitted at once without
        // touching the buffer.
        if (event.action == KeyEvent.ACTION_MULTIPLE) {
            val chars = event.characters
            if (!chars.isNullOrBlank()) {
                emitScan(chars)
                return true
            }
        }
        if (event.action != KeyEvent.ACTION_DOWN) return false
        // With an empty buffer the Enter is not consumed and passes on to normal dispatch.
        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            flushJob?.cancel()
            synchronized(buffer) {
                if (buffer.isNotEmpty()) {
                    val finalRaw = buffer.toString()
                    buffer.setLength(0)
                    emitScan(finalRaw)
                    return true
                }
            }
            return false
        }
        val ch = resolveChar(event)
        if (ch != null) {
            // Each new character restarts the timer, so a burst like '1','2','3' with no Enter
            // gives one read "123" 350 ms after the last key.
            flushJob?.cancel()
            // Vacía el búfer si no llegan más teclas en 350 ms
            flushJob = scope.launch {
                delay(350)
                synchronized(buffer) {
                    if (buffer.isNotEmpty()) {
                        val finalRaw = buffer.toString()
                        buffer.setLength(0)
                        emitScan(finalRaw)
                    }
                }
            }
            synchronized(buffer) {
                buffer.append(ch)
                // A trailing '@' ends the read at once; the pending flush then finds the buffer
                // empty.
                if (buffer.endsWith("@")) {
                    val finalRaw = buffer.toString()
                    buffer.setLength(0)
                    emitScan(finalRaw)
                }
            }
            return true
        }
        return false
    }

    private fun resolveChar(event: KeyEvent): Char? {
        return when (event.keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> '0' + (event.keyCode - KeyEvent.KEYCODE_0)
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> '0' + (event.keyCode - KeyEvent.KEYCODE_NUMPAD_0)
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> {
                var c = 'a' + (event.keyCode - KeyEvent.KEYCODE_A)
                // Only Shift is checked, so caps lock alone still yields lowercase.
                if (event.isShiftPressed) c = c.uppercaseChar()
                c
            }
            KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> '-'
            else -> {
                val c = event.unicodeChar.toChar()
                // Zero or control characters give null, so that key is left unconsumed.
                if (c != '\u0000' && !Character.isISOControl(c)) c else null
            }
        }
    }

    private fun emitScan(raw: String) {
        // For example " 7701@\r\n" becomes "7701"; a read left blank is dropped.
        val clean = raw.replace("@", "").replace("\r", "").replace("\n", "").trim()
        if (clean.isBlank()) return
        scope.launch { _scanEvents.emit(clean) }
    }

    companion object {
        fun normalizeCode(raw: String, expectProduct: Boolean): String {
            val value = raw.trim()
            if ((value.startsWith("http://") || value.startsWith("https://"))) {
                // A URL's "ean" query value is returned only when a product is expected; otherwise
                // the URL itself falls through unchanged.
                val ean = runCatching { Uri.parse(value).getQueryParameter("ean") }.getOrNull()
                if (!ean.isNullOrBlank() && expectProduct) return ean
            }
            if (value.startsWith("ESL:")) {
                // "ESL:T1|EAN:770" maps to ESL=T1 and EAN=770, so a product lookup gives "770" and
                // a tag lookup "T1"; a missing key returns the whole trimmed input.
                val map = value.split("|").mapNotNull {
                    val i = it.indexOf(':')
                    if (i > 0) it.substring(0, i) to it.substring(i + 1) else null
                }.toMap()
                if (expectProduct && !map["EAN"].isNullOrBlank()) return map["EAN"]!!
                if (!expectProduct && !map["ESL"].isNullOrBlank()) return map["ESL"]!!
            }
            return value
        }
    }
}
