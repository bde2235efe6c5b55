/*
 * Describes one wait: the event class to match, whether it repeats, an optional filter and the
 * action to run.
 */
package ru.seldato.kda.eventwaiter

import java.util.concurrent.TimeUnit

import net.dv8tion.jda.api.events.GenericEvent

class WaitingEvent<E : GenericEvent>(
    val target: Class<E>,
    val loop: Boolean,
    time: Pair<Long, TimeUnit>,
    val predicate: ((E) -> Boolean)?,
    val action: (E) -> Unit
) {

    init {
        // The timeout starts at construction, not at register(), and removes even a looping wait.
        EventWaiter.EXECUTOR.schedule(Runnable { unregister() }, time.first, time.second)
    }

    fun register() = EventWaiter.add(this)

    fun unregister() = EventWaiter.remove(this)
}
