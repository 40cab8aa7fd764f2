/*
 * The host APDU service Android binds for the card's AIDs. Each command runs through CardRuntime's
 * engine (no card loaded: 6A82) and is posted to HceBus as an Exchange with its name, the status
 * explained and the selection after it. A deactivation posts a Notice and ends the selection and
 * any open secure session, as a card leaving the field.
 */
package org.dalvovex.hce

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

class CalypsoHceService : HostApduService() {
    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        val engine = CardRuntime.engine
        val response = engine?.process(commandApdu) ?: byteArrayOf(0x6A, 0x82.toByte())
        val sw = (response.u8(response.size - 2) shl 8) or response.u8(response.size - 1)
        HceBus.post(HceEvent.Exchange(
            at = System.currentTimeMillis(),
            command = commandApdu.copyOf(),
            response = response,
            commandName = commandName(commandApdu),
            detail = if (engine == null) "no card loaded: " + explainStatus(sw) else explainStatus(sw),
            selection = engine?.selection() ?: "",
        ))
        return response
    }

    override fun onDeactivated(reason: Int) {
        val aborted = CardRuntime.engine?.deactivate() == true
        val cause = if (reason == DEACTIVATION_LINK_LOSS) "link lost" else "deselected"
        HceBus.post(HceEvent.Notice("Reader $cause" + if (aborted) ", open secure session aborted" else ""))
    }
}
