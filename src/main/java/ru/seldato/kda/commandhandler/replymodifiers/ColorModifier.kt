/*
 * Reply modifier that sets the embed color to the handler's default color when one is set, and
 * otherwise leaves the color unchanged.
 */
package ru.seldato.kda.commandhandler.replymodifiers

import ru.seldato.kda.builder.impl.EmbedBuilder
import ru.seldato.kda.commandhandler.Command
import ru.seldato.kda.commandhandler.CommandHandler
import ru.seldato.kda.commandhandler.ReplyModifier

object ColorModifier : ReplyModifier {
    override fun modify(command: Command, event: Command.Event): EmbedBuilder.() -> Unit = {
        CommandHandler.colors.default?.let { color = it }
    }
}
