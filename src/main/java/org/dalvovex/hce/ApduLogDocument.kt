/*
 * Top-level serializable export record: the export timestamp plus the logged exchanges.
 */
package org.dalvovex.hce

import kotlinx.serialization.Serializable

@Serializable
internal data class ApduLogDocument(
    val exportedAt: String,
    val exchanges: List<ApduLogExchange>,
)
