/*
 * Events of the emulation session: one exchange per processed APDU, or a notice.
 */
package org.dalvovex.hce

sealed class HceEvent {
    class Exchange(
        val at: Long,
        val command: ByteArray,
        val response: ByteArray,
        val commandName: String,
        val detail: String,
        val selection: String,
    ) : HceEvent()

    class Notice(val text: String) : HceEvent()
}
