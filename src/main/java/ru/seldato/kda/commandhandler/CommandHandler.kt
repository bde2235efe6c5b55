/*
 * Routes guild messages to registered commands. setup stores the settings, registers the help
 * command and subscribes the object to JDA. onEvent then picks the guild's prefix, finds the
 * command by its first word, runs the access and permission checks and hands the other words to
 * execute. execute picks a sub-command or general method by argument count, parameters converts
 * the words through the contexts, and the method is invoked by reflection. Any exception on that
 * path, from a check, a context or the method, ends in onEvent's catch and becomes a reply.
 */
package ru.seldato.kda.commandhandler

import java.awt.Color
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import net.dv8tion.jda.api.events.GenericEvent
import net.dv8tion.jda.api.events.message.MessageReceivedEvent
import net.dv8tion.jda.api.hooks.EventListener
import ru.seldato.kda.KDA
import ru.seldato.kda.builder.impl.EmbedBuilder
import ru.seldato.kda.commandhandler.annotations.GeneralCommand
import ru.seldato.kda.commandhandler.contexts.BooleanContext
import ru.seldato.kda.commandhandler.contexts.IntContext
import ru.seldato.kda.commandhandler.contexts.LongContext
import ru.seldato.kda.commandhandler.contexts.MemberContext
import ru.seldato.kda.commandhandler.contexts.RoleContext
import ru.seldato.kda.commandhandler.contexts.TextChannelContext
import ru.seldato.kda.util.containsIgnoreCase
import ru.seldato.kda.util.i18n

object CommandHandler : EventListener {

    /**
     * Searched in order by onEvent, so when two commands share an alias the earlier one wins.
     */
    val commands = mutableListOf<Command>()
    /**
     * parameters picks a context by exact parameter type; a type with no entry here makes first
     * throw, which onEvent answers in the uncaught-exception form.
     */
    val contexts = mutableListOf<CommandContext<*>>(BooleanContext, IntContext, LongContext, MemberContext, RoleContext, TextChannelContext)

    /**
     * Only setup sets it. onEvent cannot run before that, because the listener is added at the end
     * of setup.
     */
    lateinit var prefix: String
    var displayStaffCommandsInHelp = false
    var guildSettingsProvider: GuildSettingsProvider? = null
    var replyModifiers: List<ReplyModifier> = emptyList()
    var colors = Colors()
    var emotes = Emotes()
    var replies = Replies()

    /**
     * Called by client {} once KDA is set up; only from here on are messages handled.
     */
    fun setup(
        prefix: String,
        displayStaffCommandsInHelp: Boolean,
        guildSettingsProvider: GuildSettingsProvider?,
        replyModifiers: List<ReplyModifier>,
        colors: Colors,
        emotes: Emotes,
        replies: Replies
    ) {
        this.prefix = prefix
        this.displayStaffCommandsInHelp = displayStaffCommandsInHelp
        this.guildSettingsProvider = guildSettingsProvider
        this.replyModifiers = replyModifiers
        this.colors = colors
        this.emotes = emotes
        this.replies = replies

        // Help is registered before the listener is added, so it exists by the first message.
        HelpCommand.register()
        KDA.api.addEventListener(this)
    }

    /**
     * The guild's own prefix when its settings give one, otherwise the global one.
     */
    fun prefix(event: Command.Event) = event.guildSettings?.prefix ?: prefix

    /**
     * How the command is typed: prefix, name and usage.
     */
    private fun usage(command: Command, event: Command.Event) = "${prefix(event)}${command.name} ${command.usage}".trim()

    override fun onEvent(event: GenericEvent) {
        // Only guild messages from non-bot authors go on, so the bot's own replies are skipped
        // too.
        if (event !is MessageReceivedEvent || !event.isFromGuild || event.author.isBot)
            return

        // The provider is asked for every message, so a prefix change counts from the next
        // message. No provider, or null settings, fall back to the global prefix.
        val guildSettings = guildSettingsProvider?.provide(event.guild)
        val prefix = guildSettings?.prefix ?: prefix
        val content = event.message.contentRaw

        if (!content.startsWith(prefix))
            return

        // Example: with prefix "!", "!add  reset <@102>" gives [add, reset, <@102>]. The prefix
        // alone gives one empty word.
        val words = content.substring(prefix.length).trim().split(Regex("\\s+"))
        // The alias match ignores case, so "!PLUS" finds alias "plus". No match ends handling
        // without a reply.
        val command = commands.firstOrNull { it.aliases.toTypedArray().containsIgnoreCase(words[0]) } ?: return
        val commandEvent = command.Event(event.guild, guildSettings, event.member!!, event.textChannel, event.message)

        // The checks run in this order, and only the first failure is reported; the command runs
        // only when all three pass.
        try {
            when {
                !command.checkAccess(commandEvent) ->
                    commandEvent.replyError(i18n("commandhandler.access.error")).queue()
                !command.checkUserPermissions(commandEvent) ->
                    commandEvent.replyError(i18n("commandhandler.permissions.user.error", command.userPermissions.joinToString { it.getName() })).queue()
                !command.checkBotPermissions(commandEvent) ->
                    commandEvent.replyError(i18n("commandhandler.permissions.bot.error", command.botPermissions.joinToString { it.getName() })).queue()
                else -> execute(command, commandEvent, words.drop(1))
            }
        } catch (exception: Exception) {
            // Methods are called through reflection, which wraps what they throw.
            val cause = (exception as? InvocationTargetException)?.targetException ?: exception

            // Context failures are thrown from parameters, outside invoke, so they arrive
            // unwrapped. Command.Error gets the error form with its message; anything else gets
            // the uncaught-exception form.
            if (cause is Command.Error)
                commandEvent.replyError(cause.message!!).queue()
            else
                commandEvent.replyUncaughtException(cause).queue()
        }
    }

    /**
     * Sub-commands are chosen by the first argument; otherwise the general commands are tried,
     * most parameters first, and the first that the arguments can fill is called.
     */
    private fun execute(command: Command, event: Command.Event, args: List<String>) {
        // Sub-commands match by method name, ignoring case: "!add reset <@102>" picks a method
        // named reset. With no match, the first word stays an argument.
        val subCommands = command.subCommands.filter { it.name.equals(args.firstOrNull(), true) }
        val arguments = if (subCommands.isEmpty()) args else args.drop(1)
        // Takes the first candidate, in list order, whose parameters other than the event are no
        // more than the words left. Extra words are allowed. Example: "!add 5" leaves one word, so
        // a method needing two is skipped and help is sent.
        val method = subCommands.ifEmpty { command.generalCommands }
            .firstOrNull { it.parameterCount - 1 <= arguments.size }
            ?: return event.replyHelp().queue()

        // The command object is the receiver; anything the method throws comes back wrapped in
        // InvocationTargetException.
        method.invoke(command, event, *parameters(method, event, arguments))
    }

    private fun parameters(method: Method, event: Command.Event, arguments: List<String>): Array<Any?> {
        val text = arguments.joinToString(" ")
        // The first parameter takes the event, which execute passes itself.
        val types = method.parameterTypes.drop(1)

        // execute only picks methods with no more parameters than words, so arguments[i] exists
        // for each i here.
        return Array(types.size) { i ->
            val type = types[i]

            when {
                // The last String takes the rest of the text.
                type == String::class.java && i == types.lastIndex -> arguments.drop(i).joinToString(" ")
                type == String::class.java -> arguments[i]
                // index counts the earlier parameters of the same type, so the second Member
                // takes the second mention.
                else -> contexts.first { it.type == type }.handle(event, types.take(i).count { it == type }, text, arguments[i])
            }
        }
    }

    class Colors {
        var default: Color? = null
        var success: Color = Color(0x43B581)
        var error: Color = Color(0xF04747)
    }

    class Emotes {
        var success = "\u2705"
        var error = "\u274C"
    }

    class Replies {
        /**
         * Each form takes the command and event and returns the embed settings to apply, so any
         * form can be swapped for another lambda.
         */
        var help: (Command, Command.Event) -> (EmbedBuilder.() -> Unit) = { command, event ->
            {
                title = command.name
                description = command.description
                field {
                    name = i18n("commandhandler.help.usage")
                    value = usage(command, event)
                }

                // The first alias is left out: aliases [add, plus] would list just plus, and a
                // single alias adds no field.
                if (command.aliases.size > 1) {
                    field {
                        name = i18n("commandhandler.help.aliases")
                        value = command.aliases.drop(1).joinToString()
                    }
                }
            }
        }
        var success: (Command, Command.Event, String) -> (EmbedBuilder.() -> Unit) = { _, _, message ->
            {
                // colors and emotes are read when the embed is built, so later changes still reach
                // replies.
                color = colors.success
                description = "${emotes.success} $message"
            }
        }
        var error: (Command, Command.Event, String) -> (EmbedBuilder.() -> Unit) = { _, _, message ->
            {
                color = colors.error
                description = "${emotes.error} $message"
            }
        }
        var uncaughtException: (Command, Command.Event, Throwable) -> (EmbedBuilder.() -> Unit) = { _, _, exception ->
            {
                color = colors.error
                title = i18n("commandhandler.exception")
                // Throwable.toString gives the class name and message, as in
                // "java.lang.IllegalStateException: Failed on purpose".
                description = exception.toString()
            }
        }
    }

    /**
     * Lists every registered command whose displayInHelp is true, one line each.
     */
    private object HelpCommand : Command() {
        override val aliases = listOf("help")
        override val description
            get() = i18n("commandhandler.help.description")

        @GeneralCommand
        fun help(event: Event) {
            event.reply {
                title = i18n("commandhandler.help.title")
                // The filter runs each time help is called, so commands registered later are
                // listed too. usage's trim turns a command with no usage text into "`!fail`".
                description = commands.filter { it.displayInHelp }
                    .joinToString("\n") { "`${usage(it, event)}` \u2014 ${it.description}" }
            }.queue()
        }
    }
}
