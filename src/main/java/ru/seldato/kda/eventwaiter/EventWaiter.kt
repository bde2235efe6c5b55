/*
 * Keeps pending event waits in a copy-on-write list and, as a JDA listener, runs every wait whose
 * target class and optional predicate match an incoming event. A wait with loop false is
 * unregistered after its first run. The shared single-thread scheduler lets waits remove
 * themselves when their timeout ends.
 */
package ru.seldato.kda.eventwaiter

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

import net.dv8tion.jda.api.events.GenericEvent
import net.dv8tion.jda.api.hooks.EventListener

object EventWaiter : EventListener {

    private val events = CopyOnWriteArrayList<WaitingEvent<GenericEvent>>()
    val EXECUTOR: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    fun <T : GenericEvent> add(event: WaitingEvent<T>) {
        events.add(event as WaitingEvent<GenericEvent>)
    }

    fun <T : GenericEvent> remove(event: WaitingEvent<T>) {
        events.remove(event as WaitingEvent<GenericEvent>)
    }

    override fun onEvent(event: GenericEvent) {
        // Matches are collected before any action runs, so actions that add or remove waits do not
        // change this pass.
        val matched = events
            .asSequence()
            .filter { it.target.isInstance(event) }
            .filter { it.predicate?.invoke(event) ?: true }
            .toList()

        if (matched.isEmpty())
            return

        matched.forEach {
            it.action(event)

            if (!it.loop)
                it.unregister()
        }
    }
}
