/*
 * Per-guild settings; only the command prefix is exposed.
 */
package ru.seldato.kda.commandhandler

interface GuildSettings {

    val prefix: String
}
