/*
 * SKELETON (to be written): the emulated card's runtime.
 */
package org.dalvovex.hce

import android.app.Activity

object CardRuntime {
    @Volatile var image: CardImage? = null
    @Volatile var configName: String = ""
    @Volatile var strictLe: Boolean = false
    @Volatile var rev2Compat: Boolean = false
    @Volatile var rev2Emulation: Boolean = false
    @Volatile var cd97SelectFile: Boolean = false

    fun loadDocument(json: String, source: String) {
        throw UnsupportedOperationException("skeleton")
    }

    fun registerAids(activity: Activity): String = "skeleton"

    fun release() {
        image = null
    }
}
