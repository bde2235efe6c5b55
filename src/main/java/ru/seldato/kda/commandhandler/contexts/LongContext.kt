/*
 * Parses a command argument as a Long, failing with a localized command error otherwise.
 */
package ru.seldato.kda.commandhandler.contexts

import ru.seldato.kda.commandhandler.Command
import ru.seldato.kda.commandhandler.CommandContext
import ru.seldato.kda.util.i18n

object LongContext : CommandContext<Long>(Long::class.java) {
    override fun handle(event: Command.Event, index: Int, text: String, arg: String): Long {
        // Values beyond Long range, such as "9223372036854775808", also give null and so raise the
        // error.
        return arg.toLongOrNull() ?: throw Command.Error(i18n("commandhandler.contexts.long.error"))
    }
}
