/*
 * Looks up a guild's settings, and may return null, which Command.Event accepts.
 */
package ru.seldato.kda.commandhandler

import net.dv8tion.jda.api.entities.Guild

interface GuildSettingsProvider {

    fun provide(guild: Guild): GuildSettings?
}
