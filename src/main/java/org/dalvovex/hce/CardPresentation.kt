/*
 * Renders a decoded CardImage as display text. fileSystemReport walks each container, then its key
 * slots and elementary files. recordsReport lists the record bytes of every non-binary file. Both
 * reports use headline for the per-file line. accessLine pairs each access byte with its key
 * index, under labels that groupsFor picks from the EF type. Each report is assembled with
 * buildString and ends with trimEnd, so no trailing newline is left.
 */
package org.dalvovex.hce

/**
 * Text builders over a decoded [CardImage]. Pure functions, so they can be exercised without Android.
 */

/**
 * The file inventory: every container with its AID, LID, status, access conditions and key slots (KIF/KVC), then its
 * elementary files with their access conditions and size. The file headers reuse [headline].
 */
fun CardImage.fileSystemReport(): String = buildString {
    // The leading newline plus each line's own newline leaves one blank line between containers.
    this@fileSystemReport.containers.forEachIndexed { i, container ->
        if (i > 0) append('\n')
        append(container.name.ifBlank { "Calypso application" }).append('\n')
        append("AID ").append(container.aid.toHex().grouped()).append('\n')
        append("DF LID ").append(u16(container.lid)).append("   status ").append(u8(container.status))
            .append(if (container.invalid) " invalid" else " valid").append('\n')
        // Containers always get four groups, so the dash labels still show the third and fourth
        // access bytes.
        append("Access ").append(accessLine(container.access, container.keyIndexes, listOf("Rehabilitate", "Invalidate", "—", "—"))).append('\n')
        append("Keys").append('\n')
        // Slots are matched by their index field, not by list position, so slots 1 to 3 always
        // print in order and a missing one prints a dash; slots with any other index are never
        // shown.
        for (index in 1..3) {
            val slot = container.keys.firstOrNull { it.index == index }
            val label = when (index) {
                1 -> "Issuer"
                2 -> "Load"
                else -> "Debit"
            }
            if (slot == null) {
                append("  ").append(index).append(" ").append(label).append("  —").append('\n')
            } else {
                append("  ").append(index).append(" ").append(label).append("  KIF ").append(u8(slot.kif))
                    .append("  KVC ").append(u8(slot.kvc)).append('\n')
            }
        }
        if (container.efs.isEmpty()) append("No elementary file").append('\n')
        // Each file is preceded by a blank line, which separates it from the key list or from the
        // previous file.
        for (file in container.efs) {
            append('\n')
            append(file.headline()).append('\n')
            append("  ").append(accessLine(file.access, file.keyIndexes, groupsFor(file.efType))).append('\n')
            // EF type 1 is a binary file
            if (file.efType == 1) {
                append("  ").append(file.binarySize).append(" bytes").append('\n')
            } else {
                append("  ").append(file.records.size).append(" records").append('\n')
            }
        }
    }
}.trimEnd()

/**
 * Every record of every non-binary file as spaced hex, grouped by container. Binary files carry no records and are
 * left to the file-system report.
 */
fun CardImage.recordsReport(): String {
    // Each file is paired with its container so that the container name is repeated above every
    // file section.
    val sections = containers.flatMap { container ->
        container.efs
            .filter { it.efType != 1 }
            .map { container to it }
    }
    // This message is returned when there are no containers or every file is binary.
    if (sections.isEmpty()) return "No record file in this configuration."
    return buildString {
        sections.forEachIndexed { i, (container, file) ->
            if (i > 0) append('\n')
            append(container.name.ifBlank { "Calypso application" }).append('\n')
            append(file.headline()).append('\n')
            if (file.records.isEmpty()) {
                append("  (no record)").append('\n')
            } else {
                // Record numbers are 1-based and padded to two digits, so the third record prints
                // as "03".
                file.records.forEachIndexed { ri, record ->
                    append("  ").append(String.format("%02d", ri + 1)).append("  ").append(record.toSpacedHex()).append('\n')
                }
            }
        }
    }.trimEnd()
}

/** One identification line per file : SFI, LID and either "Binary" or the EF type with its record count and size. */
fun ElementaryFile.headline(): String {
    val dimensions = if (efType == 1) "Binary"
    else "${efTypeName(efType)}  ${recordCount}×${recordSize}"
    return "SFI ${u8(sfi)}  LID ${u16(lid)}  $dimensions"
}

/** Splits hex into space-separated groups, four characters each by default. */
fun String.grouped(size: Int = 4): String = chunked(size).joinToString(" ")

/**
 * Type 4 ends with Append, and types 8 and 9 use Decrease and Increase; every other type, binary
 * included, gets Read, Update, Write and a dash.
 */
private fun groupsFor(efType: Int): List<String> = when (efType) {
    4 -> listOf("Read", "Update", "Write", "Append")
    8, 9 ->
        listOf("Read", "Update", "Decrease", "Increase")
    else -> listOf("Read", "Update", "Write", "—")
}

/** Each group with its access mode, plus the key index for key-based modes, joined by two spaces. */
fun accessLine(access: ByteArray, keyIndexes: ByteArray, groups: List<String>): String =
    groups.mapIndexed { i, group ->
        val condition = if (i < access.size) access.u8(i) else 0
        // A missing byte counts as 0, so short arrays still give one entry per group.
        val key = if (i < keyIndexes.size) keyIndexes.u8(i) else 0
        val rendered = accessModeName(condition).let {
            // Only modes 0x10, 0x14 and 0x15 get "/key"; for example, 0x10 with key index 2
            // renders as the mode name followed by "/2".
            if (condition == 0x10 ||
                condition == 0x14 ||
                condition == 0x15) "$it/$key" else it
        }
        "$group $rendered"
    }.joinToString("  ")
