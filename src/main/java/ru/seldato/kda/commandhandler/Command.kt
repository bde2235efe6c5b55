/*
 * Defines the base class for a guild chat command. Subclasses supply aliases and a description.
 * Reflection collects their public methods annotated with GeneralCommand or SubCommand. register()
 * validates the command and adds it to CommandHandler.commands. The inner Event bundles the guild,
 * member, channel and message, and builds replies through the shared CommandHandler reply
 * modifiers and reply templates.
 */
package ru.seldato.kda.commandhandler

import java.lang.reflect.Method
import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.entities.Guild
import net.dv8tion.jda.api.entities.Member
import net.dv8tion.jda.api.entities.Message
import net.dv8tion.jda.api.entities.MessageEmbed
import net.dv8tion.jda.api.entities.TextChannel
import net.dv8tion.jda.api.requests.restaction.MessageAction
import ru.seldato.kda.builder.impl.EmbedBuilder
import ru.seldato.kda.commandhandler.annotations.GeneralCommand
import ru.seldato.kda.commandhandler.annotations.SubCommand
import ru.seldato.kda.extensions.isOnMobile

abstract class Command {

    /**
     * Always the first alias, so it throws if aliases is empty; register() rejects that case.
     */
    val name: String
        get() = aliases[0]

    abstract val aliases: List<String>
    abstract val description: String
    open val usage = ""
    open val displayInHelp = true
    open val userPermissions = emptySet<Permission>()
    open val botPermissions = emptySet<Permission>()

    /**
     * Handlers with more parameters come first; for example, a 3-parameter handler is listed
     * before a 1-parameter one.
     */
    val generalCommands: List<Method> = javaClass.methods
            .filter { it.isAnnotationPresent(GeneralCommand::class.java) }
            .sortedByDescending { it.parameterCount }
    val subCommands: List<Method> = javaClass.methods
            .filter { it.isAnnotationPresent(SubCommand::class.java) }
            .sortedByDescending { it.parameterCount }

    /**
     * By default every member passes; OwnerCommand and StaffCommand narrow this.
     */
    open fun checkAccess(event: Event) = true

    fun checkUserPermissions(event: Event) = event.member.hasPermission(userPermissions)
    fun checkBotPermissions(event: Event) = event.guild.selfMember.hasPermission(botPermissions)

    fun register() {
        // Each failing check throws IllegalArgumentException, so an invalid command is never added
        // to CommandHandler.commands.
        require(aliases.isNotEmpty()) { "Aliases cannot be empty" }
        require(aliases.all { !it.contains(" ") }) { "Alias cannot contain a space, it's not supported yet, command '$name'" }
        require(description.isNotEmpty()) { "Description is empty for command '$name'" }

        CommandHandler.commands += this
    }

    inner class Event(
        val guild: Guild,
        val guildSettings: GuildSettings?,
        val member: Member,
        val channel: TextChannel,
        val message: Message
    ) {

        fun reply(embed: MessageEmbed) = channel.sendMessageEmbeds(embed)
        fun reply(message: String) = channel.sendMessage(message)

        /**
         * Every registered ReplyModifier runs first, in list order, and init runs last. If a
         * modifier sets a colour and init sets another, init's colour is kept.
         */
        fun reply(init: EmbedBuilder.() -> Unit): MessageAction {
            val embed = EmbedBuilder().apply {
                CommandHandler.replyModifiers.forEach { it.modify(this@Command, this@Event).invoke(this) }
                init()
            }

            return reply(embed.build())
        }

        /**
         * The version for the member's current platform must be non-null, otherwise !! throws
         * NullPointerException; the other version may be omitted.
         */
        fun reply(desktop: ((EmbedBuilder) -> Unit)? = null, mobile: ((EmbedBuilder) -> Unit)? = null) = if (member.isOnMobile) reply(mobile!!) else reply(desktop!!)
        fun reply(desktop: String? = null, mobile: String? = null) = if (member.isOnMobile) reply(mobile!!) else reply(desktop!!)

        /**
         * The message content comes from the CommandHandler.replies templates, which receive this
         * command and event.
         */
        fun replyHelp() = reply(CommandHandler.replies.help.invoke(this@Command, this@Event))
        fun replySuccess(message: String) = reply(CommandHandler.replies.success.invoke(this@Command, this@Event, message))
        fun replyError(message: String) = reply(CommandHandler.replies.error.invoke(this@Command, this@Event, message))
        fun replyUncaughtException(exception: Throwable) = reply(CommandHandler.replies.uncaughtException.invoke(this@Command, this@Event, exception))
    }

    /**
     * Because it extends IllegalArgumentException, any handler catching that type also catches
     * these errors.
     */
    class Error(message: String) : IllegalArgumentException(message)
}
