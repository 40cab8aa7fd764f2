/*
 * Exercises ApduEngine directly on the decoded sample card: tx turns a hex command into bytes,
 * passes it to the engine and returns the answer as hex with its two status bytes last. Tests
 * cover selection, record and binary reads with Le checks, secure sessions that write, close,
 * abort or invalidate, cyclic appends and counters, and revision-2 forms, plus a dump and
 * application listing run by the agent's classes over a SmartcardTransport forwarding to the
 * engine. JUnit makes a new instance per test, so image and engine start fresh, but the
 * CardRuntime flags are global and flags() resets them first.
 */
package org.dalvovex.hce

import com.quavezo.intertool.core.domain.ApplicationCatalogService
import com.quavezo.intertool.core.domain.CalypsoApp
import com.quavezo.intertool.core.domain.CalypsoOperations
import com.quavezo.intertool.core.domain.CardSnapshot
import com.quavezo.intertool.core.domain.DumpAppEngine
import com.quavezo.intertool.core.domain.FciParser
import com.quavezo.intertool.spi.AgentOptions
import com.quavezo.intertool.spi.SmartcardTransport
import com.quavezo.intertool.spi.TransmitResult
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ApduEngineTest {
    private val transport = "315449432E49434131"
    /**
     * Session tests change this image in place and inspect it through containers, efs and records
     * to see what the engine wrote.
     */
    private val image = decodeCardDocument(File("src/main/assets/sample-card.json").readText())
    private val engine = ApduEngine(image)

    @Before
    fun flags() {
        CardRuntime.strictLe = false
        CardRuntime.rev2Compat = false
        CardRuntime.rev2Emulation = false
        CardRuntime.cd97SelectFile = false
    }

    private fun tx(command: String): String = engine.process(hex(command)).toHex()

    private fun hex(text: String): ByteArray = text.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun selectTransport() = assertTrue(tx("00A4040009${transport}00").endsWith("9000"))

    /** Opens a session with [key] reading record 1 of SFI 07 and returns the answer without SW. */
    private fun open(key: Int): String {
        // P1 is 8 plus the key, so key 1 sends 09 and key 4 would send 0C; dropLast(4) removes the
        // four hex digits of the status word.
        val answer = tx("008A${u8(8 + key)}3904CAFEBABE00")
        assertTrue(answer, answer.endsWith("9000"))
        return answer.dropLast(4)
    }

    @Test
    fun agentDumpsAndListsTheEmulatedCard() {
        val card = object : SmartcardTransport {
            override fun transmit(slot: SmartcardTransport.Slot, apdu: ByteArray) = TransmitResult(engine.process(apdu), 1)
            override fun getCardReaderIndex() = 0
            override fun isSamPresent() = false
            override fun isCardConnected() = true
            override fun getSamReaderIndex() = 1
            override fun getCardAtr() = ByteArray(0)
        }
        val operations = CalypsoOperations(card, AgentOptions.quiet())
        val out = StringBuilder()
        val result = DumpAppEngine(operations, AgentOptions.quiet()).dumpApp(out, transport, arrayOfNulls(1), longArrayOf(0), 0)
        assertEquals(0, result)
        val dump = out.toString()
        assertTrue(dump, dump.startsWith("\"$transport\": {\"po_csn\": \"0000000012AB34CD\",\"calypsoRev\": \"28\""))
        assertTrue(dump, dump.contains("\"08\": {\"fcp\": \"85170804041D03"))
        assertTrue(dump, dump.contains("\"rec\": {\"01\": \"1C8A0F3A2000000100010203"))
        assertTrue(dump, dump.contains("\"19\": {\"fcp\": \"85171904091D01"))
        val parking = StringBuilder()
        DumpAppEngine(operations, AgentOptions.quiet()).dumpApp(parking, "315449432E49434132", arrayOfNulls(1), longArrayOf(0), 0)
        assertTrue(parking.toString(), parking.toString().contains("\"rec\": {\"00\": \"50415256" + "00".repeat(12) + "0102030405060708" + "00".repeat(40) + "\"}"))

        val snapshot = CardSnapshot()
        ApplicationCatalogService(operations, AgentOptions.quiet())
            .listApps(snapshot, listOf("# registry", "A000000291", transport, "315449432E49434132"))
        assertEquals(2, snapshot.appCount)
        assertEquals(0x28, snapshot.apps[0].calypsoRevision.toInt())
    }

    @Test
    fun dumpStaysJsonWhenTheCardRefusesARecordOrTheFirstFile() {
        // record 2 of every EF is refused; in the second dump the first EF select too, while a counter file 0B answers
        var refuseFirstFile = false
        val card = object : SmartcardTransport {
            override fun transmit(slot: SmartcardTransport.Slot, apdu: ByteArray): TransmitResult {
                val command = apdu.toHex()
                // The else branch returns from transmit with the engine's own answer; only the
                // other branches fall through to hex(answer).
                val answer = when {
                    command.startsWith("00B202") -> "6A83"
                    refuseFirstFile && command.startsWith("00A40200") -> "6A82"
                    command == "00A4000002202B19" -> "85170B04091D01001010100001030200000000000000002B9000"
                    else -> return TransmitResult(engine.process(apdu), 1)
                }
                return TransmitResult(hex(answer), 1)
            }
            override fun getCardReaderIndex() = 0
            override fun isSamPresent() = false
            override fun isCardConnected() = true
            override fun getSamReaderIndex() = 1
            override fun getCardAtr() = ByteArray(0)
        }
        for (refuse in listOf(false, true)) {
            refuseFirstFile = refuse
            // The dump writes object members without braces, so out is opened with { here and
            // closed with } before parsing as JSON.
            val out = StringBuilder("{")
            DumpAppEngine(CalypsoOperations(card, AgentOptions.quiet()), AgentOptions.quiet())
                .dumpApp(out, transport, arrayOfNulls(1), longArrayOf(0), 0)
            val files = Json.parseToJsonElement(out.append("}").toString()).jsonObject[transport]!!.jsonObject["files"]!!.jsonObject
            // With the first file refused only counter file 0B remains; otherwise the refused
            // record 2 is present as an empty string, so the document still parses.
            if (refuse) assertEquals(setOf("0B"), files.keys)
            else assertEquals("", files["08"]!!.jsonObject["rec"]!!.jsonObject["02"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun selects() {
        val fci = hex(tx("00A4040009${transport}00"))
        val app = CalypsoApp()
        FciParser.clappFromFci(app, fci, fci.size)
        assertEquals(transport, app.aid.copyOf(app.aidLen).toHex())
        assertEquals("0000000012AB34CD", app.csn.toHex())
        assertEquals(0x05, app.appSubtype.toInt())
        // next application by AID prefix, then past the last one
        assertTrue(tx("00A40402").contains("315449432E49434132"))
        assertEquals("6A82", tx("00A40402"))
        assertEquals("6A82", tx("00A4040005A00000029100"))
        selectTransport()
        // DF: SFI 00, type DF, access 10100000, key indexes 01030000, KVC 79 79 79, KIF 21 27 30, LID 2000
        assertEquals("8517000200000010100000010300000079797921273000" + "2000" + "9000", tx("00A40900020000"))
        assertTrue(tx("00A40200020000").startsWith("8517070402"))
        assertTrue(tx("00A40202020000").startsWith("8517080404"))
        assertTrue(tx("00A4000002206919").startsWith("8517190409"))
        assertEquals("6A82", tx("00A4000002202A19"))
        assertEquals("6A82", tx("00A40202020000"))
        // A select by path answers 6B00 until cd97SelectFile is set; then the same kind of command
        // reaches SFI 01 of the Parking application, as selection() reports.
        assertEquals("6B00", tx("00A40800043F002001"))
        CardRuntime.cd97SelectFile = true
        assertTrue(tx("00A40800063F0021002102").startsWith("8517010401004000"))
        assertTrue(engine.selection(), engine.selection().startsWith("Parking 315449432E49434132 / SFI 01 LID 2102"))
        // classes
        assertEquals("6E00", tx("94A4090000"))
        assertEquals("6E00", tx("80A4090000"))
        CardRuntime.rev2Compat = true
        assertTrue(tx("94A4090000").startsWith("851700020000"))
        assertEquals("6D00", tx("00CA000000"))
    }

    @Test
    fun reads() {
        assertEquals("6985", tx("00B2010C1D"))
        selectTransport()
        assertEquals("6986", tx("00B2010400"))
        // P2 3C is SFI 07 times 8 plus 4; with strictLe off a shorter Le of 04 just cuts the
        // answer to 4 bytes.
        assertEquals("24B92848080000001C8A04" + "00".repeat(18) + "9000", tx("00B2013C1D"))
        assertEquals("24B928489000", tx("00B2010404"))
        assertEquals("6A83", tx("00B2043C1D"))
        assertEquals("6A83", tx("00B2003C1D"))
        assertEquals("6A82", tx("00B201141D"))
        assertEquals("6B00", tx("00B2013D1D"))
        CardRuntime.strictLe = true
        // Under strictLe a wrong Le is answered 6C with the exact length, 1D for the record and 08
        // for command 84, while Le 00 is accepted.
        assertEquals("6C1D", tx("00B2013C04"))
        assertTrue(tx("00B2013C00").endsWith("9000"))
        assertEquals("6C08", tx("0084000004"))
        assertEquals(10, hex(tx("0084000008")).size)
        assertEquals("6981", tx("00B0000020"))
        // Selecting the next application moves to Parking, where a record read of SFI 01 fails
        // with 6981 but a binary read returns data.
        tx("00A40402")
        assertEquals("6981", tx("00B2010C1D"))
        assertEquals("50415256" + "00".repeat(12) + "9000", tx("00B0810010"))
        // The binary content is 64 bytes: offset 0x30 (48) with Le 0x20 (32) runs past it, so 6C10
        // offers the 16 bytes left; offset 0x40 (64) is at the end, giving 6B00.
        assertEquals("6C10", tx("00B0003020"))
        assertEquals("6B00", tx("00B0004001"))
        CardRuntime.strictLe = false
        // Without strictLe the same over-long read returns the 16 available bytes and the status.
        assertEquals(16 + 2, hex(tx("00B0003020")).size)
    }

    @Test
    fun sessionModifiesAndCloses() {
        selectTransport()
        assertEquals("6982", tx("00DC013C03010203"))
        val before = cardContentJson(image)
        val answer = hex(open(1))
        // counter 0003E8, random, ratified, KIF 21, KVC 79, 29 record bytes
        assertEquals("0003E8", answer.copyOf(3).toHex())
        assertEquals("0021791D24B92848", answer.copyOfRange(4, 12).toHex())
        val kif = ByteArray(1)
        val kvc = ByteArray(1)
        // kifKvcFromOpenSession is given only the command header and the open answer, so the
        // operations object here is built without transport or options.
        CalypsoOperations(null, null).kifKvcFromOpenSession(hex("008A0939"), answer, kif, kvc)
        assertEquals(0x21, kif[0].toInt())
        assertEquals(0x79, kvc[0].toInt())
        assertEquals("9000", tx("00DC013C03010203"))
        assertEquals("010203" + "00".repeat(26) + "9000", tx("00B2013C1D"))
        // the Parking environment shares data_ref 3001
        assertEquals("010203", image.containers[1].efs[0].records[0].copyOf(3).toHex())
        // The written bytes combine with the stored ones rather than replacing them: F000 written
        // over 010203 leaves F10203.
        assertEquals("9000", tx("00D2013C02F000"))
        assertEquals("F10203", image.containers[0].efs[0].records[0].copyOf(3).toHex())
        // Thirty data bytes exceed the 29-byte record, so the update is refused with 6700.
        assertEquals("6700", tx("00DC013C1E" + "00".repeat(30)))
        assertEquals("6985", tx("008A0939040000000000"))
        val close = tx("008E80000411223344")
        // The close answer is the first 4 bytes of SHA-256 over the open answer followed by the 4
        // bytes sent with the close, and a repeated close finds no session.
        val expected = MessageDigest.getInstance("SHA-256").digest(answer + hex("11223344")).copyOf(4).toHex()
        assertEquals(expected + "9000", close)
        assertEquals("6985", tx("008E80000411223344"))
        assertTrue(before != cardContentJson(image))
        // The committed session lowered the transaction counter by one, from 0003E8 (1000) to
        // 0003E7 (999).
        assertTrue(cardContentJson(image).contains("\"transactionCounter\":\"0003E7\""))
        assertTrue(cardContentJson(image).contains("F102030000"))
    }

    @Test
    fun abortedSessionIsUndone() {
        selectTransport()
        open(2)
        assertEquals("9000", tx("00E2004003AABBCC"))
        assertTrue(engine.selection().endsWith("session key 2"))
        // Deactivation returns true here with a session open, and the appended log record is
        // undone, leaving 1C8A0F3A20 first again.
        assertTrue(engine.deactivate())
        assertEquals("1C8A0F3A20", image.containers[0].efs[1].records[0].copyOf(5).toHex())
        // a close with a wrong length aborts too
        selectTransport()
        open(2)
        tx("00E2004003AABBCC")
        // A close with Lc 02 fails with 6700 and also ends the session, so the next close finds
        // none and the append is rolled back.
        assertEquals("6700", tx("008E8000021122"))
        assertEquals("6985", tx("008E80000411223344"))
        assertEquals("1C8A0F3A20", image.containers[0].efs[1].records[0].copyOf(5).toHex())
    }

    @Test
    fun cyclicAppendAndCounters() {
        selectTransport()
        open(1)
        assertEquals("9000", tx("00E2004003AABBCC"))
        val log = image.containers[0].efs[1].records.map { it.copyOf(5).toHex() }
        // The appended record goes first and the previous first record moves to second; the file
        // keeps its three records.
        assertEquals(listOf("AABBCC0000", "1C8A0F3A20", "1C890E1F10"), log)
        assertEquals("6981", tx("00E2003803AABBCC"))
        assertEquals("6B00", tx("00E2014003AABBCC"))
        // Counter 1 of SFI 19 (P2 C8 is 0x19 times 8): decreasing by 3 leaves 0x61 (97), then
        // increasing by 7 gives 0x68 (104).
        assertEquals("0000619000", tx("003001C803000003"))
        assertEquals("0000689000", tx("003201C803000007"))
        assertEquals("6400", tx("003002C80300000B"))
        assertEquals("6A86", tx("003010C80300000B"))
        // Lc 02 is refused with 6700, a counter command on SFI 07 with 6981, and after the close
        // any counter command with 6982.
        assertEquals("6700", tx("003001C8020001"))
        assertEquals("6981", tx("0030013803000001"))
        tx("008E80000400000000")
        assertEquals("6982", tx("003001C803000001"))
    }

    @Test
    fun accessKeysAndCounter() {
        selectTransport()
        open(3)
        // Update of SFI 07 needs key 1; append on the log accepts key 3
        assertEquals("6982", tx("00DC013C03010203"))
        assertEquals("9000", tx("00E2004003AABBCC"))
        tx("008E00000400000000")
        // P1 0C asks for key 4 and is refused with 6A81; Lc 02 gives 6700; with the transaction
        // counter at 0 an open is refused with 6900.
        assertEquals("6A81", tx("008A0C39040000000000"))
        assertEquals("6700", tx("008A0B390200000000"))
        image.containers[0].transactionCounter = 0
        assertEquals("6900", tx("008A0B39040000000000"))
    }

    @Test
    fun invalidateThenSelect() {
        selectTransport()
        // Invalidation needs a session; a second one, or an append, on the already invalid
        // application answers 6985.
        assertEquals("6982", tx("0004000000"))
        open(3)
        assertEquals("9000", tx("0004000000"))
        assertEquals("6985", tx("0004000000"))
        assertEquals("6985", tx("00E2004003AABBCC"))
        tx("008E80000400000000")
        // After the close the invalidated application still selects, with 6283 and marked invalid,
        // and its records still read; rehabilitation with 0044 in a key 1 session brings back
        // 9000.
        assertTrue(tx("00A4040009${transport}00").endsWith("6283"))
        assertTrue(engine.selection().contains("(invalid)"))
        assertTrue(tx("00B2013C1D").endsWith("9000"))
        open(1)
        assertEquals("9000", tx("0044000000"))
        tx("008E80000400000000")
        assertTrue(tx("00A4040009${transport}00").endsWith("9000"))
    }

    @Test
    fun revisionTwoForms() {
        selectTransport()
        // Class 94 opens are refused with 6E00 until rev2Compat and rev2Emulation are set; the
        // rev-2 open uses P1 89 rather than 09.
        assertEquals("6E00", tx("948A893904CAFEBABE00"))
        CardRuntime.rev2Compat = true
        CardRuntime.rev2Emulation = true
        val answer = tx("948A893904CAFEBABE00")
        assertTrue(answer, answer.endsWith("9000"))
        val rev2 = hex(answer.dropLast(4))
        val kif = ByteArray(1)
        val kvc = ByteArray(1)
        CalypsoOperations(null, null).kifKvcFromOpenSession(hex("948A8939"), rev2, kif, kvc)
        assertEquals(0x79, kvc[0].toInt())
        assertEquals(0x21, kif[0].toInt())
        // The rev-2 answer is 1 + 4 + 29 = 34 bytes, with the first record bytes 24B92848 starting
        // at index 5.
        assertEquals(1 + 4 + 29, rev2.size)
        assertEquals("24B92848", rev2.copyOfRange(5, 9).toHex())
    }
}
