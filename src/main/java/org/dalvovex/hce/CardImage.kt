/*
 * The loaded card and its decoding from a card document. The document is JSON read with
 * kotlinx-serialization: card-level name, UID, historical bytes and serial number (CSN), then its
 * applications, each a DF with AID, LID, status, startup information, transaction counter, access
 * conditions, keys and its files as EfDto. Records are hex keyed by their decimal number (a
 * binary file's content is its one entry); missing records are zeros. EFs with the same non-zero
 * data_ref, in any application, share one set of records, so a change through one shows in all.
 * Only the record bytes, binary content, DF status, invalidation and transaction counter change
 * after loading (see ApduEngine).
 */
package org.dalvovex.hce

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class KeySlot(val index: Int, val kif: Int, val kvc: Int)

class CardContainer(
    val name: String,
    val aid: ByteArray,
    val lid: Int,
    var status: Int,
    var invalid: Boolean,
    val access: ByteArray,
    val keyIndexes: ByteArray,
    val keys: List<KeySlot>,
    val efs: List<ElementaryFile>,
    /** The 7 startup bytes of the FCI: session buffer, platform, application type (revision), subtype, issuer, version, revision. */
    val startup: ByteArray,
    /** Three-byte transaction counter, decreased by each OPEN SECURE SESSION. */
    var transactionCounter: Int,
)

class CardImage(
    val name: String,
    /** The anti-collision UID (PUPI) a reader sees. */
    val uid: ByteArray,
    /** The historical bytes a reader sees. */
    val historicalBytes: ByteArray,
    /** The 8-byte card serial number (CSN) of every FCI. */
    val serial: ByteArray,
    val containers: List<CardContainer>,
) {
    companion object {
        /** Decodes a card document; any fault throws IllegalArgumentException (or a serialization exception) naming it. */
        @JvmStatic
        fun fromJson(json: String): CardImage = decodeCardDocument(json)
    }
}

@Serializable
private class CardDocument(
    val name: String = "",
    /** Defaults to the last 4 bytes of the serial. */
    val uid: String = "",
    /** Defaults to the first application's startup information. */
    val historical: String = "",
    val serial: String,
    val applications: List<ApplicationDto>,
)

@Serializable
private class ApplicationDto(
    val name: String = "",
    val aid: String,
    val lid: String,
    val status: String = "00",
    val invalid: Boolean = false,
    val startup: String = "0A3C2805141001",
    @SerialName("transaction_counter") val transactionCounter: String = "0003E8",
    @SerialName("access_conditions") val accessConditions: String = "10100000",
    @SerialName("key_indexes") val keyIndexes: String = "01030000",
    val keys: List<KeyDto> = emptyList(),
    val efs: List<EfDto> = emptyList(),
)

@Serializable
private class KeyDto(val index: Int, val kif: String, val kvc: String)

private val documentJson = Json { ignoreUnknownKeys = true }

/** Decodes a card document without touching CardRuntime. */
fun decodeCardDocument(json: String): CardImage {
    val doc = documentJson.decodeFromString(CardDocument.serializer(), json)
    val serial = hex(doc.serial, "serial", 8)
    require(doc.applications.isNotEmpty()) { "the document has no application" }
    // One record list (or binary array) per non-zero data_ref, across the whole card.
    val sharedData = HashMap<Int, ElementaryFile>()
    val refCounts = doc.applications.flatMap { it.efs }.map { int(it.dataRef, "data_ref") }
        .filter { it != 0 }.groupingBy { it }.eachCount()
    val containers = doc.applications.mapIndexed { i, app ->
        val where = "application ${i + 1}"
        val keys = app.keys.map { KeySlot(it.index, int(it.kif, "$where kif"), int(it.kvc, "$where kvc")) }
        CardContainer(
            name = app.name,
            aid = hex(app.aid, "$where aid").also { require(it.size in 5..16) { "$where: aid must be 5 to 16 bytes" } },
            lid = int(app.lid, "$where lid"),
            status = int(app.status, "$where status"),
            invalid = app.invalid,
            access = hex(app.accessConditions, "$where access_conditions", 4),
            keyIndexes = hex(app.keyIndexes, "$where key_indexes", 4),
            keys = keys,
            efs = app.efs.map { decodeEf(it, "$where EF ${it.lid}", sharedData, refCounts) },
            startup = hex(app.startup, "$where startup", 7),
            transactionCounter = int(app.transactionCounter, "$where transaction_counter") and 0xFFFFFF,
        )
    }
    return CardImage(
        name = doc.name,
        uid = if (doc.uid.isBlank()) serial.copyOfRange(4, 8) else hex(doc.uid, "uid"),
        historicalBytes = if (doc.historical.isBlank()) containers[0].startup.copyOf() else hex(doc.historical, "historical"),
        serial = serial,
        containers = containers,
    )
}

private fun decodeEf(dto: EfDto, where: String, sharedData: HashMap<Int, ElementaryFile>, refCounts: Map<Int, Int>): ElementaryFile {
    val efType = int(dto.efType, "$where ef_type")
    require(efType in listOf(0x01, 0x02, 0x04, 0x08, 0x09)) { "$where: unknown ef_type ${dto.efType}" }
    val recordSize = int(dto.recordsSize, "$where records_size")
    val recordCount = int(dto.recordsNum, "$where records_num")
    val dataRef = int(dto.dataRef, "$where data_ref")
    val binarySize = (recordSize shl 8) or recordCount
    val owner = sharedData[dataRef]
    if (owner != null) {
        require(owner.efType == efType && owner.recordSize == recordSize && owner.recordCount == recordCount) {
            "$where: data_ref ${dto.dataRef} is shared with an EF of another type or size"
        }
    }
    val records: List<ByteArray> = owner?.records
        ?: if (efType == 0x01) emptyList() else List(recordCount) { ByteArray(recordSize) }
    val binary = owner?.binaryContent ?: ByteArray(if (efType == 0x01) binarySize else 0)
    for ((key, value) in dto.records) {
        val data = hex(value, "$where record $key")
        if (efType == 0x01) {
            require(data.size <= binarySize) { "$where: content longer than $binarySize bytes" }
            data.copyInto(binary)
        } else {
            val number = key.trim().toIntOrNull() ?: throw IllegalArgumentException("$where: record key \"$key\" is not a number")
            require(number in 1..recordCount) { "$where: no record $number" }
            require(data.size <= recordSize) { "$where: record $number longer than $recordSize bytes" }
            data.copyInto(records[number - 1])
        }
    }
    val file = ElementaryFile(
        sfi = int(dto.sfi, "$where sfi"),
        lid = int(dto.lid, "$where lid"),
        efType = efType,
        recordSize = recordSize,
        recordCount = recordCount,
        access = hex(dto.accessConditions, "$where access_conditions", 4),
        keyIndexes = hex(dto.keyIndexes, "$where key_indexes", 4),
        dataRef = dataRef,
        fcp = hex(dto.fcp, "$where fcp"),
        records = records,
        shared = dataRef != 0 && (refCounts[dataRef] ?: 0) > 1,
        binaryContent = binary,
    )
    if (dataRef != 0 && owner == null) sharedData[dataRef] = file
    return file
}

/** Hex to bytes, spaces allowed; [size] when given is the exact byte count required. */
private fun hex(text: String, field: String, size: Int = -1): ByteArray {
    val compact = text.filterNot { it.isWhitespace() }
    require(compact.length % 2 == 0 && compact.all { Character.digit(it, 16) >= 0 }) { "$field: bad hex \"$text\"" }
    val bytes = ByteArray(compact.length / 2) { compact.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    require(size < 0 || bytes.size == size) { "$field: $size bytes expected" }
    return bytes
}

private fun int(text: String, field: String): Int {
    val bytes = hex(text, field)
    require(bytes.size in 1..3) { "$field: 1 to 3 bytes expected" }
    return bytes.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
}
