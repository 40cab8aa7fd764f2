/*
 * SKELETON (to be written): the host APDU service.
 */
package org.dalvovex.hce

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

class CalypsoHceService : HostApduService() {
    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray = byteArrayOf(0x6F, 0x00)

    override fun onDeactivated(reason: Int) {
    }
}
