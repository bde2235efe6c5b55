/*
 * Supplies embed setup that every builder-based reply applies before the command's own init block.
 */
package ru.seldato.kda.commandhandler

import ru.seldato.kda.builder.impl.EmbedBuilder

interface ReplyModifier {

    fun modify(command: Command, event: Command.Event): EmbedBuilder.() -> Unit
}
