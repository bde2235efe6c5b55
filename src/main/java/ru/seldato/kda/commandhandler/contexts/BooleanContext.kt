/*
 * Parses a command argument as a Boolean, failing with a localized command error on any other
 * input.
 */
package ru.seldato.kda.commandhandler.contexts

import ru.seldato.kda.commandhandler.Command
import ru.seldato.kda.commandhandler.CommandContext
import ru.seldato.kda.util.i18n

object BooleanContext : CommandContext<Boolean>(Boolean::class.java) {
    override fun handle(event: Command.Event, index: Int, text: String, arg: String): Boolean {
        // The check is needed because toBoolean alone would turn any text other than "true", such
        // as "yes", into false.
        return arg.takeIf { it.equals("true", true) || it.equals("false", true) }?.toBoolean()
            ?: throw Command.Error(i18n("commandhandler.contexts.boolean.error"))
    }
}
