// Example bot: logs in to the stand-in Discord (Discord.kt) and answers a handful of commands that
// between them use each part of the library. Start the stand-in first, as the README shows.
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.entities.Member
import net.dv8tion.jda.api.entities.TextChannel
import net.dv8tion.jda.api.events.message.MessageReceivedEvent
import ru.seldato.kda.client
import ru.seldato.kda.commandhandler.Command
import ru.seldato.kda.commandhandler.CommandHandler
import ru.seldato.kda.commandhandler.OwnerCommand
import ru.seldato.kda.commandhandler.StaffCommand
import ru.seldato.kda.commandhandler.annotations.GeneralCommand
import ru.seldato.kda.commandhandler.annotations.SubCommand
import ru.seldato.kda.embed
import ru.seldato.kda.eventwaiter.waitEvent
import ru.seldato.kda.pagination
import ru.seldato.kda.util.ColorUtil

class Add : Command() {
    override val aliases = listOf("add", "plus")
    override val description = "Gives a member points"
    override val usage = "<points> <member> | reset <member>"

    @GeneralCommand
    fun add(event: Event, points: Int, member: Member) = event.replySuccess("${member.effectiveName} got $points points").queue()

    @SubCommand
    fun reset(event: Event, member: Member) = event.replySuccess("${member.effectiveName} has no points now").queue()
}

class Say : OwnerCommand() {
    override val aliases = listOf("say")
    override val description = "Says the text"
    override val usage = "<text>"

    @GeneralCommand
    fun say(event: Event, text: String) = event.reply(text).queue()
}

class Note : StaffCommand() {
    override val aliases = listOf("note")
    override val description = "Notes something about a member"
    override val usage = "<member> <text>"

    @GeneralCommand
    fun note(event: Event, member: Member, text: String) = event.replySuccess("Noted about ${member.effectiveName}: $text").queue()
}

class Echo : Command() {
    override val aliases = listOf("echo")
    override val description = "Sends the text to a channel"
    override val usage = "<channel> <text>"
    override val userPermissions = EnumSet.of(Permission.MESSAGE_MANAGE)

    @GeneralCommand
    fun echo(event: Event, channel: TextChannel, text: String) = channel.sendMessage(text).queue()
}

class Fail : Command() {
    override val aliases = listOf("fail")
    override val description = "Fails on purpose"

    @GeneralCommand
    fun fail(event: Event): Unit = throw IllegalStateException("Failed on purpose")
}

class Numbers : Command() {
    override val aliases = listOf("numbers")
    override val description = "Lists 40 numbers, 15 a page"

    @GeneralCommand
    fun numbers(event: Event) = pagination<Int> {
        channel = event.channel.idLong
        user = event.member.idLong
        content = (1..40).toList()
        creator { embed, numbers -> embed.description = numbers.joinToString(", ") }
    }.display()
}

class Ask : Command() {
    override val aliases = listOf("ask")
    override val description = "Asks your name and greets you"

    @GeneralCommand
    fun ask(event: Event) {
        event.reply("What is your name?").queue()
        waitEvent(MessageReceivedEvent::class.java, false, 1L to TimeUnit.MINUTES, { it.author.idLong == event.member.idLong }) {
            event.reply("Hello, ${it.message.contentRaw}!").queue()
        }
    }
}

class Info : Command() {
    override val aliases = listOf("info")
    override val description = "Shows what the bot knows"

    @GeneralCommand
    fun info(event: Event) = event.reply(embed {
        title = "Info"
        description = "A bot on the stand-in Discord"
        color = ColorUtil.random
        field { name = "Commands"; value = CommandHandler.commands.size.toString() }
        footer { text = "Asked by ${event.member.effectiveName}" }
    }).queue()
}

/**
 * Built after client {}, which the owner and staff commands need for their place in the help.
 */
fun commands() = listOf(Add(), Say(), Note(), Echo(), Fail(), Numbers(), Ask(), Info())

fun main() {
    client {
        token = "stand-in"
        owner = Discord.OWNER
        staff = setOf(Discord.STAFF)
        commandHandler { prefix = "!" }
    }
    commands().forEach { it.register() }
}
