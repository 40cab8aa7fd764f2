/*
 * The emulated card's runtime, app-wide: the loaded CardImage with the engine that answers for it,
 * the configuration name, the four emulation flags the engine reads on every command, the AID
 * registration of CalypsoHceService and the release of the card.
 */
package org.dalvovex.hce

import android.app.Activity
import android.content.ComponentName
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation

object CardRuntime {
    @Volatile var image: CardImage? = null
    /** The engine over [image]; null when no card is loaded. */
    @Volatile var engine: ApduEngine? = null
    @Volatile var configName: String = ""
    /** READ RECORD / READ BINARY / GET CHALLENGE answer 6Cxx to an Le other than 00 and the exact length. */
    @Volatile var strictLe: Boolean = false
    /** CLA 94 (Calypso revision 1 and 2) is accepted; otherwise it gets 6E00. */
    @Volatile var rev2Compat: Boolean = false
    /** OPEN SECURE SESSION answers in the revision 2 layout (KVC first). */
    @Volatile var rev2Emulation: Boolean = false
    /** SELECT FILE by path from the MF (P1 08, CD97 form) is accepted; otherwise it gets 6B00. */
    @Volatile var cd97SelectFile: Boolean = false

    /** Decodes [json] and makes it the emulated card; on a fault it throws and the runtime is left as it was. */
    fun loadDocument(json: String, source: String) {
        val decoded = decodeCardDocument(json)
        engine = ApduEngine(decoded)
        image = decoded
        configName = decoded.name.ifBlank { source }
    }

    /** Registers the card's AIDs for CalypsoHceService: "AID " and the AIDs on success, the reason otherwise. */
    fun registerAids(activity: Activity): String {
        val aids = image?.containers?.map { it.aid.toHex() } ?: return "no card loaded"
        return try {
            val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return "no NFC adapter"
            val registered = CardEmulation.getInstance(adapter).registerAidsForService(
                ComponentName(activity, CalypsoHceService::class.java), CardEmulation.CATEGORY_OTHER, aids)
            if (registered) "AID " + aids.joinToString(" ") else "registration refused by the NFC service"
        } catch (e: Exception) {
            "no card emulation: " + (e.message ?: e.toString())
        }
    }

    fun release() {
        engine?.deactivate()
        engine = null
        image = null
    }
}
