/*
 * Holds an elementary file's decoded fields, byte arrays and records at runtime, and renders a
 * one-line summary of its identifiers, size, sharing, data reference and access conditions. Binary
 * (type 0x01) files keep their byte size split across the record size and record count fields.
 */
package org.dalvovex.hce

/**
 * Runtime representation of an elementary file.
 */
class ElementaryFile(
    val sfi: Int,
    val lid: Int,
    val efType: Int,
    val recordSize: Int,
    val recordCount: Int,
    val access: ByteArray,
    val keyIndexes: ByteArray,
    val dataRef: Int,
    val fcp: ByteArray,
    /** Predefined records. */
    val records: List<ByteArray>,
    val shared: Boolean,
    /** Binary content for Type 1 EFs. */
    val binaryContent: ByteArray,
) {
    /** Size of a binary (type 1) EF, held across the record size and record count fields. */
    val binarySize: Int
        get() = if (efType == 0x01) ((recordSize and 0xFF) shl 8) or (recordCount and 0xFF) else 0

    fun describe(): String {
        val typeName = efTypeName(efType)
        // Type 0x01 uses record size as the high byte and count as the low byte, so size 0x01 with
        // count 0x20 shows 288 bytes; other types show count×size.
        val size = if (efType == 0x01) "$typeName  ${(recordSize shl 8) or recordCount} bytes" else "$typeName  ${recordCount}×$recordSize"
        val sharedTag = if (shared) "  shared" else ""
        val refTag = if (dataRef != 0) "  ref ${dataRef.u16()}" else ""
        // These four role labels go to accessLine with the access and key index bytes; types 0x08
        // and 0x09 get Decrease and Increase instead of Write and Append.
        val roles = when (efType) {
            0x08, 0x09 -> listOf("Read", "Update", "Decrease", "Increase")
            0x04       -> listOf("Read", "Update", "Write", "Append")
            else       -> listOf("Read", "Update", "Write", "—")
        }
        return "SFI ${sfi.u8()}  LID ${lid.u16()}  $size$sharedTag$refTag  " +
            accessLine(access, keyIndexes, roles)
    }
}
