/*
 * Builds the bot that the tests share. The first read of jda starts the Discord object's servers,
 * logs the client in with every commandHandler setting filled, then registers the commands and a
 * Color context. ask forces that start, empties the record queue, posts one message and waits for
 * the first record. Each test therefore sees the reply to its own message, and next waits for any
 * further records. Probe and Ban expose the handler's argument conversion and its bot-permission
 * check.
 */
import java.awt.Color
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import kotlin.test.assertNotNull
import net.dv8tion.jda.api.JDA
import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.entities.Guild
import net.dv8tion.jda.api.entities.Member
import net.dv8tion.jda.api.entities.Role
import net.dv8tion.jda.api.entities.TextChannel
import net.dv8tion.jda.api.utils.data.DataObject
import ru.seldato.kda.builder.impl.EmbedBuilder
import ru.seldato.kda.client
import ru.seldato.kda.commandhandler.Command
import ru.seldato.kda.commandhandler.CommandContext
import ru.seldato.kda.commandhandler.GuildSettings
import ru.seldato.kda.commandhandler.GuildSettingsProvider
import ru.seldato.kda.commandhandler.ReplyModifier
import ru.seldato.kda.commandhandler.StaffCommand
import ru.seldato.kda.commandhandler.annotations.GeneralCommand
import ru.seldato.kda.commandhandler.annotations.SubCommand

/**
 * The example bot, logged in once for all tests to the stand-in Discord, with every setting of
 * commandHandler {} given.
 */
object Bot {
    /**
     * Read by the provider on each message. When it is null the settings are null, so the global
     * "!" applies.
     */
    var guildPrefix: String? = null

    /**
     * lazy makes the login happen once per JVM, on first use by whichever test runs first.
     */
    val jda: JDA by lazy {
        Discord.start()
        client {
            token = "stand-in"
            owner = Discord.OWNER
            staff = setOf(Discord.STAFF)
            commandHandler {
                prefix = "!"
                guildSettingsProvider = object : GuildSettingsProvider {
                    override fun provide(guild: Guild) = guildPrefix?.let { object : GuildSettings { override val prefix = it } }
                }
                // Adds a footer naming the author; ExampleBotTest reads "for member" from it.
                replyModifier(object : ReplyModifier {
                    override fun modify(command: Command, event: Command.Event): EmbedBuilder.() -> Unit = {
                        footer = EmbedBuilder.footer { text = "for ${event.member.effectiveName}" }
                    }
                })
                colors { default = Color.BLUE }
                // Only the success emote changes, so error replies keep the default cross mark.
                emotes { success = "OK" }
            }
        }.also { jda ->
            (commands() + Probe + Ban()).forEach { it.register() }
            ColorContext.register()
            // The hook closes JDA before stopping the servers it talks to.
            Runtime.getRuntime().addShutdownHook(Thread { jda.shutdownNow(); Discord.stop() })
        }
    }

    /**
     * Posts the message and returns what the bot sends back.
     */
    fun ask(author: Long, content: String): DataObject {
        jda
        // Without this, a late record from an earlier test could be taken as the reply.
        Discord.sent.clear()
        Discord.post(author, content)
        return next()
    }

    /**
     * poll gives null after ten seconds, and assertNotNull turns that into a failure.
     */
    fun next(): DataObject = assertNotNull(Discord.sent.poll(10, TimeUnit.SECONDS), "The bot sent nothing")
}

fun DataObject.embed(): DataObject = getArray("embeds").getObject(0)

object ColorContext : CommandContext<Color>(Color::class.java) {
    // Color.decode reads "#123456"; bad input throws NumberFormatException rather than
    // Command.Error.
    override fun handle(event: Command.Event, index: Int, text: String, arg: String): Color = Color.decode(arg)
}

object Probe : Command() {
    override val aliases = listOf("probe")
    override val description = "Shows what the handler gave it"
    /**
     * Set by contexts, so RulesTest can call the contexts with a real event.
     */
    lateinit var event: Event

    @SubCommand
    fun contexts(event: Event, flag: Boolean, number: Long, member: Member, other: Member, role: Role, channel: TextChannel) {
        this.event = event
        event.reply("$flag $number ${member.idLong} ${other.idLong} ${role.name} ${channel.name}").queue()
    }

    @SubCommand
    fun paint(event: Event, color: Color) = event.reply { this.color = color }.queue()

    @SubCommand
    fun platform(event: Event) = event.reply(desktop = "desktop", mobile = "mobile").queue()
}

class Ban : StaffCommand() {
    override val aliases = listOf("ban")
    override val description = "Needs a permission the bot lacks"
    override val users = setOf(Discord.MEMBER)
    /**
     * The bot holds only the staff role, which lacks BAN_MEMBERS, while users lets the member past
     * access.
     */
    override val botPermissions = EnumSet.of(Permission.BAN_MEMBERS)

    @GeneralCommand
    fun ban(event: Event) = event.replySuccess("banned").queue()
}
