/*
 * Hex and label helpers shared by the engine and the reports: unsigned bytes, two- and four-digit
 * hex, and the names of the Calypso EF types and access conditions.
 */
package org.dalvovex.hce

/** Two upper-case hex digits of the low byte, e.g. 0x6C10 gives "10". */
fun u8(value: Int): String = String.format("%02X", value and 0xFF)

/** Four upper-case hex digits of the low 16 bits, e.g. 0x9000 gives "9000". */
fun u16(value: Int): String = String.format("%04X", value and 0xFFFF)

@JvmName("u8Of")
fun Int.u8(): String = u8(this)

@JvmName("u16Of")
fun Int.u16(): String = u16(this)

/** The byte at [index] as an unsigned value 0..255. */
fun ByteArray.u8(index: Int): Int = this[index].toInt() and 0xFF

/** Upper-case hex without separators. */
fun ByteArray.toHex(): String = joinToString("") { String.format("%02X", it.toInt() and 0xFF) }

/** Upper-case hex with one space between bytes. */
fun ByteArray.toSpacedHex(): String = joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) }

/** The Calypso EF type names: 01 binary, 02 linear, 04 cyclic, 08 simulated counters, 09 counters. */
fun efTypeName(efType: Int): String = when (efType) {
    0x01 -> "Binary"
    0x02 -> "Linear"
    0x04 -> "Cyclic"
    0x08 -> "Simulated counters"
    0x09 -> "Counters"
    else -> "Type ${u8(efType)}"
}

/** The Calypso access-condition values: always, never, session key, PIN and their combinations. */
fun accessModeName(condition: Int): String = when (condition) {
    0x00 -> "Always"
    0x10 -> "Session"
    0x11 -> "PIN"
    0x14 -> "Session key"
    0x15 -> "Session+PIN"
    0x1F -> "Never"
    else -> u8(condition)
}
