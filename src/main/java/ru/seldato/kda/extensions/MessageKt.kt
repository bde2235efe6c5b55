/*
 * Builds an embed the same way and returns an edit action for this message, not yet queued.
 */
package ru.seldato.kda.extensions

import net.dv8tion.jda.api.entities.Message

import ru.seldato.kda.builder.impl.EmbedBuilder

inline fun Message.edit(
    content: String? = null,
    init: EmbedBuilder.() -> Unit
) = editMessageEmbeds(EmbedBuilder().apply(init).build()).content(content)
