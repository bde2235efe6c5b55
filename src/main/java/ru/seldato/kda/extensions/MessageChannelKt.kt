/*
 * Builds an embed with the given block and returns a send action with optional text, not yet
 * queued.
 */
package ru.seldato.kda.extensions

import net.dv8tion.jda.api.entities.MessageChannel

import ru.seldato.kda.builder.impl.EmbedBuilder

inline fun MessageChannel.send(
    content: String? = null,
    init: EmbedBuilder.() -> Unit
) = sendMessageEmbeds(EmbedBuilder().apply(init).build()).content(content)
