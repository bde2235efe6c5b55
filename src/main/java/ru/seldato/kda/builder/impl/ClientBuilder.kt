/*
 * Configures and starts a bot client: fields collect settings, then build() logs in, blocks until
 * ready, stores global state in KDA and, if commandHandler was called, sets up CommandHandler from
 * the nested CommandClient. The event waiter is registered as a listener on every build. Order
 * matters: KDA.setup runs before CommandHandler.setup, and both run only after the client is
 * ready.
 */
package ru.seldato.kda.builder.impl

import java.util.Locale
import net.dv8tion.jda.api.JDA
import net.dv8tion.jda.api.JDABuilder
import net.dv8tion.jda.api.OnlineStatus
import net.dv8tion.jda.api.entities.Activity
import ru.seldato.kda.KDA
import ru.seldato.kda.builder.Builder
import ru.seldato.kda.commandhandler.CommandHandler
import ru.seldato.kda.commandhandler.CommandHandler.Colors
import ru.seldato.kda.commandhandler.CommandHandler.Emotes
import ru.seldato.kda.commandhandler.CommandHandler.Replies
import ru.seldato.kda.commandhandler.GuildSettingsProvider
import ru.seldato.kda.commandhandler.ReplyModifier
import ru.seldato.kda.commandhandler.replymodifiers.ColorModifier
import ru.seldato.kda.eventwaiter.EventWaiter

class ClientBuilder : Builder<JDA> {
    /**
     * Must be assigned before build(); otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var token: String
    var owner: Long = 0
    var staff: Set<Long> = emptySet()
    var locale: Locale = Locale.ENGLISH

    var activity: Activity? = null
    var status: OnlineStatus = OnlineStatus.ONLINE
    var idle: Boolean = false
    var commandClient: CommandClient? = null

    inline fun commandHandler(init: CommandClient.() -> Unit) {
        // Each call replaces any earlier CommandClient rather than merging.
        commandClient = CommandClient().also(init)
    }

    override fun build(): JDA {
        val builder = JDABuilder.createDefault(token)

        builder.setActivity(activity)
        builder.setStatus(status)
        builder.setIdle(idle)
        builder.addEventListeners(EventWaiter)

        // awaitReady blocks the calling thread until the connection is ready.
        val jda = builder.build().awaitReady()

        KDA.setup(jda, owner, staff, locale)

        // Skipped entirely when commandHandler was never called.
        commandClient?.run {
            CommandHandler.setup(prefix,
                                 displayStaffCommandsInHelp,
                                 guildSettingsProvider,
                                 replyModifiers,
                                 colors,
                                 emotes,
                                 replies)
        }

        return jda
    }

    class CommandClient {
        /**
         * Required if commandHandler is used, because build() reads it.
         */
        lateinit var prefix: String
        var displayStaffCommandsInHelp: Boolean = false
        var guildSettingsProvider: GuildSettingsProvider? = null
        /**
         * Starts with ColorModifier; replyModifier appends after it, keeping insertion order.
         */
        val replyModifiers = arrayListOf<ReplyModifier>(ColorModifier)
        var colors = Colors()
        var emotes = Emotes()
        var replies = Replies()

        fun replyModifier(replyModifier: ReplyModifier) {
            replyModifiers += replyModifier
        }

        inline fun colors(init: Colors.() -> Unit) {
            // apply mutates the existing instance, so repeated calls accumulate settings.
            colors = colors.apply(init)
        }

        inline fun emotes(init: Emotes.() -> Unit) {
            emotes = emotes.apply(init)
        }

        inline fun replies(init: Replies.() -> Unit) {
            replies = replies.apply(init)
        }
    }
}
