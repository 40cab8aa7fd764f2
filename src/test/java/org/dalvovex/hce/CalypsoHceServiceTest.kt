/*
 * Runs CalypsoHceService under Robolectric with the sample card loaded into CardRuntime. It checks
 * that each APDU exchange is published on HceBus with its command name, status text and selection,
 * that link loss during an open session undoes the session's write and posts a notice, and that
 * after release the service answers 6A82. AID registration is checked to return the NFC service's
 * refusal text instead of a success message.
 */
package org.dalvovex.hce

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.cardemulation.HostApduService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class CalypsoHceServiceTest {
    private fun hex(text: String): ByteArray = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * CardRuntime holds the loaded card globally, so it is released after each test.
     */
    @After
    fun release() = CardRuntime.release()

    @Test
    fun exchangesReachTheBusAndDeactivationAbortsTheSession() {
        CardRuntime.loadDocument(File("src/main/assets/sample-card.json").readText(), "test")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        // Robolectric's NFC service refuses the registration: the reason must not read as success
        assertEquals("registration refused by the NFC service", CardRuntime.registerAids(activity))

        // Clearing the bus before the listener is added makes the later count of four events cover
        // only this test: three exchanges and the link-loss notice.
        HceBus.clear()
        val seen = mutableListOf<HceEvent>()
        HceBus.addListener { seen.add(it) }
        val service = Robolectric.setupService(CalypsoHceService::class.java)
        val image = CardRuntime.image!!
        val before = cardContentJson(image)

        assertTrue(service.processCommandApdu(hex("00A4040009315449432E4943413100"), null).toHex().endsWith("9000"))
        val select = seen.last() as HceEvent.Exchange
        assertEquals("SELECT APPLICATION", select.commandName)
        assertEquals("9000 OK", select.detail)
        assertEquals("Transport 315449432E49434131", select.selection)

        service.processCommandApdu(hex("008A093904CAFEBABE00"), null)
        assertEquals("9000", service.processCommandApdu(hex("00DC013C03010203"), null).toHex())
        assertTrue(before != cardContentJson(image))
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        assertEquals("Reader link lost, open secure session aborted", (seen.last() as HceEvent.Notice).text)
        // The first record of SFI 07 is back to its stored bytes, so the update made in the
        // session did not survive the link loss.
        assertEquals("24B92848", image.containers[0].efs[0].records[0].copyOf(4).toHex())
        assertEquals(4, HceBus.events.size)

        CardRuntime.release()
        assertEquals("6A82", service.processCommandApdu(hex("00B2013C1D"), null).toHex())
        assertEquals("no card loaded: 6A82 file not found", (seen.last() as HceEvent.Exchange).detail)
    }
}
