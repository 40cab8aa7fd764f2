/*
 * Exports the event list as pretty-printed JSON. apduLogJson keeps only Exchange events and turns
 * each one into a text-only ApduLogExchange with UTC ISO timestamps and hex bytes. It wraps them
 * in an ApduLogDocument and encodes that with the shared logJson instance, while apduLogFileName
 * builds a matching UTC-stamped file name.
 */
package org.dalvovex.hce

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.json.Json

private val logJson = Json {
    prettyPrint = true
    encodeDefaults = false
    explicitNulls = false
}

fun apduLogJson(events: List<HceEvent>, exportedAt: Long): String {
    val document = ApduLogDocument(
        exportedAt = formatIsoUtc(exportedAt),
        exchanges = events.mapNotNull { event ->
            if (event is HceEvent.Exchange) {
                ApduLogExchange(
                    time = formatIsoUtc(event.at),
                    command = event.command.toHex(),
                    response = event.response.toHex(),
                    name = event.commandName,
                    detail = event.detail,
                    status = event.response.statusHex(),
                    selection = event.selection,
                )
            } else {
                null
            }
        },
    )
    return logJson.encodeToString(ApduLogDocument.serializer(), document)
}

fun apduLogFileName(at: Long): String =
    "calypso-apdu-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(at))}.json"

// SW1SW2 from the last two bytes of the response, or empty when absent
private fun ByteArray.statusHex(): String =
    if (size < 2) {
        ""
    } else {
        // The status word is the last two bytes, the first in the high byte, so a response ending
        // 90 00 gives 0x9000.
        u16((u8(size - 2) shl 8) or u8(size - 1))
    }

/**
 * A new formatter is built on each call because SimpleDateFormat is not thread-safe.
 */
private fun formatIsoUtc(at: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(at))
