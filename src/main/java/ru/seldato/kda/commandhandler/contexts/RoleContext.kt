/*
 * Resolves a command argument to a guild Role through a chain of lookups, failing with a localized
 * command error when none matches.
 */
package ru.seldato.kda.commandhandler.contexts

import net.dv8tion.jda.api.entities.Role
import ru.seldato.kda.commandhandler.Command
import ru.seldato.kda.commandhandler.CommandContext
import ru.seldato.kda.util.i18n

object RoleContext : CommandContext<Role>(Role::class.java) {
    override fun handle(event: Command.Event, index: Int, text: String, arg: String): Role {
        // Tries the mention at this index, then a numeric ID, then a case-insensitive name taken
        // first from arg and then from the full text.
        return event.message.mentionedRoles.getOrNull(index)
            ?: arg.toLongOrNull()?.let { event.guild.getRoleById(it) }
            ?: event.guild.getRolesByName(arg, true).firstOrNull()
            ?: event.guild.getRolesByName(text, true).firstOrNull()
            ?: throw Command.Error(i18n("commandhandler.contexts.role.error"))
    }
}
