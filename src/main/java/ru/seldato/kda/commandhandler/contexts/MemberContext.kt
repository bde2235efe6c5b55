/*
 * Resolves a command argument to a guild Member through a chain of lookups, failing with a
 * localized command error when none matches.
 */
package ru.seldato.kda.commandhandler.contexts

import net.dv8tion.jda.api.entities.Member
import ru.seldato.kda.commandhandler.Command
import ru.seldato.kda.commandhandler.CommandContext
import ru.seldato.kda.util.i18n

object MemberContext : CommandContext<Member>(Member::class.java) {
    override fun handle(event: Command.Event, index: Int, text: String, arg: String): Member {
        // Order: the mention at this index, then a numeric ID, then a case-insensitive name from
        // arg, then from the whole text; the first match wins.
        return event.message.mentionedMembers.getOrNull(index)
            ?: arg.toLongOrNull()?.let { event.guild.getMemberById(it) }
            ?: event.guild.getMembersByEffectiveName(arg, true).firstOrNull()
            ?: event.guild.getMembersByEffectiveName(text, true).firstOrNull()
            ?: throw Command.Error(i18n("commandhandler.contexts.member.error"))
    }
}
