package org.dalvovex.hce

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Single elementary file descriptor, with its fields hex-encoded.
 */
@Serializable
data class EfDto(
    /** FCP bytes as hex, empty by default. */
    val fcp: String = "",
    /** Hex-encoded SFI byte. */
    val sfi: String,
    /** Hex-encoded LID. */
    val lid: String,
    /** EF type, hex-encoded. */
    @SerialName("ef_type") val efType: String,
    /** Record size, hex-encoded. */
    @SerialName("records_size") val recordsSize: String,
    /** Record count, hex-encoded. */
    @SerialName("records_num") val recordsNum: String,
    /** Access conditions, hex-encoded. */
    @SerialName("access_conditions") val accessConditions: String,
    /** Key indexes, hex-encoded. */
    @SerialName("key_indexes") val keyIndexes: String,
    /** Data reference, hex-encoded. */
    @SerialName("data_ref") val dataRef: String = "0000",
    /** Defined records, keyed by record number. */
    val records: Map<String, String> = emptyMap(),
)
