/*
 * Resolves a command argument to a guild text channel, failing with a localized command error when
 * no lookup matches.
 */
package ru.seldato.kda.commandhandler.contexts

import net.dv8tion.jda.api.entities.TextChannel
import ru.seldato.kda.commandhandler.Command
import ru.seldato.kda.commandhandler.CommandContext
import ru.seldato.kda.util.i18n

object TextChannelContext : CommandContext<TextChannel>(TextChannel::class.java) {
    override fun handle(event: Command.Event, index: Int, text: String, arg: String): TextChannel {
        // Unlike the member and role lookups, names are matched against arg alone and never
        // against the full text.
        return event.message.mentionedChannels.getOrNull(index)
            ?: arg.toLongOrNull()?.let { event.guild.getTextChannelById(it) }
            ?: event.guild.getTextChannelsByName(arg, true).firstOrNull()
            ?: throw Command.Error(i18n("commandhandler.contexts.textchannel.error"))
    }
}
