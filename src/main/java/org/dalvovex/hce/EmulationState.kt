/*
 * SKELETON (to be written): JSON of the card's content and face.
 */
package org.dalvovex.hce

fun cardContentJson(image: CardImage): String = "{}"

fun cardFaceJson(image: CardImage, configName: String, strictLe: Boolean, rev2Compat: Boolean, rev2Emulation: Boolean, cd97: Boolean): String = "{}"
