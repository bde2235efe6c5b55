/*
 * Builds a WaitingEvent from the arguments and registers it, so it matches events until its
 * timeout.
 */
package ru.seldato.kda.eventwaiter

import java.util.concurrent.TimeUnit

import net.dv8tion.jda.api.events.GenericEvent

fun <E : GenericEvent> waitEvent(
    event: Class<E>,
    loop: Boolean,
    time: Pair<Long, TimeUnit>,
    predicate: ((E) -> Boolean)? = null,
    action: (E) -> Unit
) = WaitingEvent(event, loop, time, predicate, action).register()
