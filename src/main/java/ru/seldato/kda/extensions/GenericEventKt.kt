/*
 * Lets a wait be registered from an event's Kotlin class, using its Java class as the match
 * target.
 */
package ru.seldato.kda.extensions

import java.util.concurrent.TimeUnit

import kotlin.reflect.KClass

import net.dv8tion.jda.api.events.GenericEvent

import ru.seldato.kda.eventwaiter.WaitingEvent

fun <E : GenericEvent> KClass<out E>.wait(
    loop: Boolean,
    time: Pair<Long, TimeUnit>,
    predicate: ((E) -> Boolean)? = null,
    action: (E) -> Unit
) = WaitingEvent(java, loop, time, predicate, action).register()
