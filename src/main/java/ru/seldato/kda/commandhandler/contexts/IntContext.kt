/*
 * Parses a command argument as an Int, failing with a localized command error otherwise.
 */
package ru.seldato.kda.commandhandler.contexts

import ru.seldato.kda.commandhandler.Command
import ru.seldato.kda.commandhandler.CommandContext
import ru.seldato.kda.util.i18n

object IntContext : CommandContext<Int>(Int::class.java) {
    override fun handle(event: Command.Event, index: Int, text: String, arg: String): Int {
        // toIntOrNull returns null both for non-numeric text and for values outside Int range,
        // such as "3000000000".
        return arg.toIntOrNull() ?: throw Command.Error(i18n("commandhandler.contexts.int.error"))
    }
}
