/*
 * JSON views of the emulated card for the page. cardContentJson holds only what a command can
 * change (per application: DF status, invalidation, transaction counter and every file's records
 * or binary content), so comparing two of them tells whether an exchange changed the card.
 * cardFaceJson is the card's face: name, configuration, flags, UID, applications and the texts of
 * fileSystemReport and recordsReport.
 */
package org.dalvovex.hce

import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun cardContentJson(image: CardImage): String = buildJsonObject {
    putJsonArray("applications") {
        for (container in image.containers) addJsonObject {
            put("aid", container.aid.toHex())
            put("status", u8(container.status))
            put("invalid", container.invalid)
            put("transactionCounter", String.format("%06X", container.transactionCounter))
            putJsonArray("files") {
                for (file in container.efs) addJsonObject {
                    put("sfi", u8(file.sfi))
                    put("lid", u16(file.lid))
                    if (file.efType == 0x01) {
                        put("binary", file.binaryContent.toHex())
                    } else {
                        putJsonArray("records") { file.records.forEach { add(it.toHex()) } }
                    }
                }
            }
        }
    }
}.toString()

fun cardFaceJson(image: CardImage, configName: String, strictLe: Boolean, rev2Compat: Boolean, rev2Emulation: Boolean, cd97: Boolean): String =
    buildJsonObject {
        put("name", image.name)
        put("config", configName)
        putJsonObject("flags") {
            put("strictLe", strictLe)
            put("rev2Compat", rev2Compat)
            put("rev2Emulation", rev2Emulation)
            put("cd97", cd97)
        }
        put("uid", image.uid.toHex())
        put("serial", image.serial.toHex())
        putJsonArray("applications") {
            for (container in image.containers) addJsonObject {
                put("name", container.name)
                put("aid", container.aid.toHex())
                put("invalid", container.invalid)
            }
        }
        put("fileSystem", image.fileSystemReport())
        put("records", image.recordsReport())
    }.toString()
