/*
 * Shows a collection as an embed split into pages and lets one user flip pages with two arrow
 * reactions. display sends the first page and, once it is sent, stores the message, starts a
 * reaction listener and adds the arrows. Each matching reaction shifts the shared page index by
 * one and edits the message with an embed rebuilt by generateMessage, which adds the optional page
 * footer before creator fills it from the current chunk.
 */
package ru.seldato.kda.pagination

import java.util.concurrent.TimeUnit
import net.dv8tion.jda.api.entities.Message
import net.dv8tion.jda.api.entities.MessageChannel
import net.dv8tion.jda.api.entities.MessageEmbed
import net.dv8tion.jda.api.events.message.react.MessageReactionAddEvent
import net.dv8tion.jda.api.exceptions.InsufficientPermissionException
import ru.seldato.kda.KDA
import ru.seldato.kda.builder.impl.EmbedBuilder
import ru.seldato.kda.extensions.wait

class Pagination<T>(
    private val channelId: Long,
    private val userId: Long,
    private val time: Pair<Long, TimeUnit>,
    private val arrowLeft: String,
    private val arrowRight: String,
    private val displayPageNumbers: Boolean,
    itemsOnPage: Int,
    content: Collection<T>,
    val creator: (EmbedBuilder, Collection<T>) -> Unit
) {
    /**
     * For example, 7 items at 3 per page give chunks of 3, 3 and 1, so total is 3.
     */
    private val chunked: List<List<T>> = content.chunked(itemsOnPage)
    private var page: Int = 0
    private val total: Int
        get() = chunked.size

    private val channel: MessageChannel
        get() = KDA.api.getTextChannelById(channelId) ?: KDA.api.getPrivateChannelById(channelId)
        ?: throw IllegalArgumentException("Could not find a channel with ID $channelId")

    private fun getContent(page: Int): Collection<T> {
        // Empty content yields no chunks, so page 0 gets an empty list instead of throwing.
        return chunked.getOrElse(page) { emptyList() }
    }

    /**
     * Assigned only in the send callback of display.
     */
    lateinit var message: Message

    fun display() {
        channel.sendMessageEmbeds(generateMessage()).queue { message ->
            this.message = message

            // A single page or none needs no arrows, so no listener or reactions are set up for it.
            if (total > 1) {
                waitForEvents()
                addReactions()
            }
        }
    }

    private fun waitForEvents() {
        // Only reactions by the requesting user on this message are handled
        MessageReactionAddEvent::class.wait(
            true,
            time,
            { it.channel.idLong == channelId && it.messageIdLong == message.idLong && it.userIdLong == userId },
            {
                val user = it.user
                val reaction = it.reaction
                val reactionEmote = reaction.reactionEmote

                if (!reactionEmote.isEmote) {
                    val emoji = reactionEmote.emoji

                    // Custom emotes and other emoji are ignored.
                    if (emoji == arrowLeft || emoji == arrowRight) {
                        if (emoji == arrowLeft) {
                            paginate(page - 1)
                        } else {
                            paginate(page + 1)
                        }

                        // Removing the user's reaction lets the same arrow be pressed again; a
                        // missing permission for this is ignored.
                        try {
                            user?.let { reaction.removeReaction(it).queue() }
                        } catch (ignored: InsufficientPermissionException) {
                        }
                    }
                }
            }
        )
    }

    private fun addReactions() {
        message.addReaction(arrowLeft).queue()
        message.addReaction(arrowRight).queue()
    }

    private fun canPaginate(page: Int): Boolean {
        return (0 <= page) && (chunked.size > page)
    }

    private fun paginate(page: Int) {
        // Going left from page 0 or right from the last page leaves the page and the message
        // unchanged.
        if (!canPaginate(page)) {
            return
        }

        this.page = page
        message.editMessageEmbeds(generateMessage()).queue()
    }

    private fun generateMessage(): MessageEmbed {
        val builder = EmbedBuilder()

        if (displayPageNumbers) {
            // Page is zero-based, so the first page shows as Page 1 / total.
            builder.footer { text = "Page ${page + 1} / ${chunked.size}" }
        }

        creator(builder, getContent(page))

        return builder.build()
    }
}
