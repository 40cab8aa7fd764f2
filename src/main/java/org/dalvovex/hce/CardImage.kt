/*
 * SKELETON (to be written): the loaded card.
 */
package org.dalvovex.hce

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
)

class CardImage(val containers: List<CardContainer>)
