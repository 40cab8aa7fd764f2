/*
 * One logged command and response pair, with every field already rendered as text for JSON export.
 */
package org.dalvovex.hce

import kotlinx.serialization.Serializable

@Serializable
internal data class ApduLogExchange(
    val time: String,
    val command: String,
    val response: String,
    val name: String,
    val detail: String,
    val status: String,
    val selection: String,
)
