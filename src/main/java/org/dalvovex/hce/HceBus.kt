/*
 * The app-wide, thread-safe list of emulation events, with listeners told of each new event.
 */
package org.dalvovex.hce

import java.util.concurrent.CopyOnWriteArrayList

object HceBus {
    private val listeners = CopyOnWriteArrayList<(HceEvent) -> Unit>()
    private val log = mutableListOf<HceEvent>()

    /** A copy of the events so far, oldest first. */
    val events: List<HceEvent>
        get() = synchronized(log) { log.toList() }

    fun addListener(listener: (HceEvent) -> Unit) {
        listeners.add(listener)
    }

    fun post(event: HceEvent) {
        synchronized(log) { log.add(event) }
        listeners.forEach { it(event) }
    }

    fun clear() {
        synchronized(log) { log.clear() }
    }
}
