/*
 * Checks decodeCardDocument on the sample card and on small built documents, its rejection
 * messages, CardRuntime.loadDocument keeping the previous card when a load fails, the content and
 * face JSON exports, and the APDU log export. doc and ef build a document with one application and
 * the given EF objects, with fixed access conditions and key indexes, so each case varies only the
 * fields under test.
 */
package org.dalvovex.hce

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CardDocumentTest {
    private val sample = File("src/main/assets/sample-card.json").readText()

    /**
     * extra is inserted right after the serial member, so it must start with a comma.
     */
    private fun doc(efs: String, extra: String = "") =
        """{"serial":"0102030405060708"$extra,"applications":[{"aid":"A000000404","lid":"3F04","efs":[$efs]}]}"""

    /**
     * The LID is 20 followed by the SFI, and records is the body of a JSON object keyed by record
     * number.
     */
    private fun ef(sfi: String, type: String, size: String, num: String, ref: String = "0000", records: String = "") =
        """{"sfi":"$sfi","lid":"20$sfi","ef_type":"$type","records_size":"$size","records_num":"$num",
           "access_conditions":"00000000","key_indexes":"00000000","data_ref":"$ref","records":{$records}}"""

    @Test
    fun decodesTheSampleWithSharedRecords() {
        val image = decodeCardDocument(sample)
        assertEquals(listOf("315449432E49434131", "315449432E49434132"), image.containers.map { it.aid.toHex() })
        assertEquals("12AB34CD", image.uid.toHex())
        // no historical bytes in the document: the first application's startup information
        assertEquals("0A3C2805141001", image.historicalBytes.toHex())
        val transportEnv = image.containers[0].efs[0]
        val parkingEnv = image.containers[1].efs[0]
        // EFs with the same data_ref in two applications share one records list, so a write
        // through one application shows in the other.
        assertSame(transportEnv.records, parkingEnv.records)
        assertTrue(transportEnv.shared && parkingEnv.shared)
        assertFalse(image.containers[0].efs[1].shared)
        assertEquals(3, image.containers[0].efs[1].records.size)
        assertEquals(64, image.containers[1].efs[1].binaryContent.size)
        assertEquals(0x3E8, image.containers[0].transactionCounter)
    }

    @Test
    fun defaultsAndRecordKeys() {
        val image = decodeCardDocument(doc(
            ef("07", "02", "04", "0C", records = "\"10\":\"AABB\",\"1\":\"01\"") + "," +
                ef("08", "04", "04", "02", ref = "1234") + "," + ef("09", "02", "04", "02", ref = "1235")))
        val file = image.containers[0].efs[0]
        // Record keys count from 1: key 1 fills records[0] and key 10 fills records[9]; values
        // shorter than the 4-byte record size are padded with zeros, and unlisted records are all
        // zeros.
        assertEquals("0100000000000000", file.records[0].toHex() + file.records[1].toHex())
        assertEquals("AABB0000", file.records[9].toHex())
        // Without a uid the last four bytes of the serial 0102030405060708 are used.
        assertEquals("05060708", image.uid.toHex())
        // Different data_ref values give separate record lists, and a data_ref used by only one EF
        // is not shared.
        assertFalse(image.containers[0].efs[1].shared)
        assertNotSame(image.containers[0].efs[1].records, image.containers[0].efs[2].records)
    }

    @Test
    fun malformedDocumentsAreRejected() {
        // Each entry pairs a document with text its IllegalArgumentException message must contain,
        // for example two EFs sharing data_ref 3001 with record sizes 04 and 05.
        val cases = mapOf(
            "not json" to "JSON",
            """{"serial":"0102","applications":[]}""" to "serial",
            """{"serial":"0102030405060708","applications":[]}""" to "no application",
            doc(ef("07", "02", "04", "01", records = "\"2\":\"00\"")) to "no record 2",
            doc(ef("07", "02", "04", "01", records = "\"1\":\"0102030405\"")) to "longer than 4",
            doc(ef("07", "02", "04", "01", records = "\"x\":\"00\"")) to "not a number",
            doc(ef("07", "03", "04", "01")) to "ef_type",
            doc(ef("07", "02", "0G", "01")) to "bad hex",
            doc(ef("07", "02", "04", "01", ref = "3001") + "," + ef("08", "02", "05", "01", ref = "3001")) to "shared",
            doc("", ",\"uid\":\"123\"") to "uid",
        )
        for ((json, reason) in cases) {
            try {
                decodeCardDocument(json)
                fail("accepted: $json")
            } catch (e: IllegalArgumentException) {
                assertTrue("$reason in ${e.message}", e.message.orEmpty().contains(reason))
            }
        }
        CardRuntime.loadDocument(sample, "test")
        val loaded = CardRuntime.image
        // A failed load leaves the image and configName from the previous successful load in
        // place.
        try {
            CardRuntime.loadDocument("{}", "bad")
            fail()
        } catch (e: IllegalArgumentException) {
            assertSame(loaded, CardRuntime.image)
            assertEquals("Sample Calypso card", CardRuntime.configName)
        }
        // Released so other tests don't see the loaded card.
        CardRuntime.release()
    }

    @Test
    fun contentAndFaceJson() {
        val image = decodeCardDocument(sample)
        val content = Json.parseToJsonElement(cardContentJson(image)).jsonObject
        val transport = content["applications"]!!.jsonArray[0].jsonObject
        assertEquals("0003E8", transport["transactionCounter"]!!.jsonPrimitive.content)
        assertFalse(transport["invalid"]!!.jsonPrimitive.boolean)
        val log = transport["files"]!!.jsonArray[1].jsonObject
        assertEquals("08", log["sfi"]!!.jsonPrimitive.content)
        assertEquals(3, log["records"]!!.jsonArray.size)
        val binary = content["applications"]!!.jsonArray[1].jsonObject["files"]!!.jsonArray[1].jsonObject
        assertTrue(binary["binary"]!!.jsonPrimitive.content.startsWith("50415256"))
        val before = cardContentJson(image)
        // The invalid flag is part of the content export, so changing it changes the JSON.
        image.containers[1].invalid = true
        assertTrue(before != cardContentJson(image))

        // The four booleans map in order to the strictLe, rev2Compat, rev2Emulation and cd97 flags
        // of the face export.
        val face = Json.parseToJsonElement(cardFaceJson(image, "library", true, false, true, false)).jsonObject
        assertEquals("Sample Calypso card", face["name"]!!.jsonPrimitive.content)
        assertEquals("library", face["config"]!!.jsonPrimitive.content)
        val flags = face["flags"]!!.jsonObject
        assertEquals(listOf(true, false, true, false), listOf("strictLe", "rev2Compat", "rev2Emulation", "cd97").map { flags[it]!!.jsonPrimitive.boolean })
        assertEquals(image.fileSystemReport(), face["fileSystem"]!!.jsonPrimitive.content)
        assertEquals(image.recordsReport(), face["records"]!!.jsonPrimitive.content)
        assertTrue(face["fileSystem"]!!.jsonPrimitive.content.contains("SFI 19  LID 2069  Counters  1×29"))
    }

    @Test
    fun logExportKeepsExchangesOnly() {
        val events = listOf(
            HceEvent.Notice("Reader deselected"),
            HceEvent.Exchange(0L, byteArrayOf(0, 0xB2.toByte(), 1, 0x3C, 0x1D), byteArrayOf(0x6A, 0x83.toByte()),
                "READ RECORD", "6A83 record or offset not found", "Transport 315449432E49434131"),
        )
        // 86_400_000 ms is one day after the epoch, so the export is stamped 1970-01-02 in UTC
        // while the exchange made at time 0 shows the epoch; the Notice is left out, leaving one
        // exchange.
        val document = Json.parseToJsonElement(apduLogJson(events, 86_400_000L)).jsonObject
        assertEquals("1970-01-02T00:00:00.000Z", document["exportedAt"]!!.jsonPrimitive.content)
        val exchanges = document["exchanges"]!!.jsonArray
        assertEquals(1, exchanges.size)
        val exchange = exchanges[0].jsonObject
        assertEquals("00B2013C1D", exchange["command"]!!.jsonPrimitive.content)
        assertEquals("6A83", exchange["status"]!!.jsonPrimitive.content)
        assertEquals("READ RECORD", exchange["name"]!!.jsonPrimitive.content)
        assertEquals("1970-01-01T00:00:00.000Z", exchange["time"]!!.jsonPrimitive.content)
        // The file name formats the same instant as yyyyMMdd-HHmmss.
        assertEquals("calypso-apdu-19700102-000000.json", apduLogFileName(86_400_000L))
    }
}
