/*
 * Drives each part of the library end to end. A test posts through Bot.ask, the bot answers over
 * JDA, and the assertion reads the record the Discord object kept of what was sent, edited or
 * reacted. All tests share one bot and one record queue.
 */
import Discord.MEMBER
import Discord.OWNER
import Discord.STAFF
import java.awt.Color
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.dv8tion.jda.api.JDA
import ru.seldato.kda.KDA
import ru.seldato.kda.builder.impl.EmbedBuilder
import ru.seldato.kda.commandhandler.CommandHandler
import ru.seldato.kda.commandhandler.OwnerCommand
import ru.seldato.kda.embed
import ru.seldato.kda.extensions.edit
import ru.seldato.kda.extensions.isOnMobile
import ru.seldato.kda.extensions.isOwner
import ru.seldato.kda.extensions.send
import ru.seldato.kda.pagination
import ru.seldato.kda.util.containsIgnoreCase
import ru.seldato.kda.util.i18n

/**
 * One test for each part of the library, through the example bot on the stand-in Discord.
 */
class ExampleBotTest {

    @Test
    fun `client logs in and sets up KDA`() {
        // Reading Bot.jda triggers the login, so KDA's owner and staff are filled before they are
        // read.
        assertEquals(JDA.Status.CONNECTED, Bot.jda.status)
        assertEquals("owner", KDA.owner.name)
        assertEquals(setOf(STAFF), KDA.staffIds)
        assertEquals("Usage", i18n("commandhandler.help.usage"))
    }

    @Test
    fun `commandHandler hands its settings to the handler`() {
        val reply = Bot.ask(MEMBER, "!help").embed()

        assertEquals("for member", reply.getObject("footer").getString("text"))
        // Color.rgb carries an alpha byte of 0xFF on top, but the embed colour is 24-bit, so the
        // mask drops it.
        assertEquals(Color.BLUE.rgb and 0xFFFFFF, reply.getInt("color"))
    }

    @Test
    fun `a command runs by any of its aliases in any letter case`() {
        // PLUS matches an alias ignoring case, and <@102> resolves to the staff member.
        assertEquals("OK staff got 5 points", Bot.ask(MEMBER, "!PLUS 5 <@102>").embed().getString("description"))
    }

    @Test
    fun `a sub-command is chosen by the first word`() {
        // "reset" equals a sub-command's name, so it is dropped before the member is read.
        assertEquals("OK staff has no points now", Bot.ask(MEMBER, "!add reset <@102>").embed().getString("description"))
    }

    @Test
    fun `arguments are converted by the contexts`() {
        // 5000000000 is over the Int range; 102 and 103 fill the two Member parameters in mention
        // order.
        assertEquals("true 5000000000 102 103 staff second",
                     Bot.ask(MEMBER, "!probe contexts TRUE 5000000000 <@102> <@103> <@&203> <#202>").getString("content"))
        assertEquals(0x123456, Bot.ask(MEMBER, "!probe paint #123456").embed().getInt("color"))
        // "x" is no Int, so IntContext's Command.Error comes back in the error form.
        assertEquals("\u274C ${i18n("commandhandler.contexts.int.error")}", Bot.ask(MEMBER, "!add x <@102>").embed().getString("description"))
        // One word is too few for add, so the help embed, titled with the command's name, is sent.
        assertEquals("add", Bot.ask(MEMBER, "!add 5").embed().getString("title"))
    }

    @Test
    fun `access and permissions are checked before a command runs`() {
        // say answers the owner only and note the staff member only. ban passes access but lacks
        // its bot permission; echo needs Manage Messages, which only the staff role gives.
        assertEquals("\u274C You have no access to this command", Bot.ask(MEMBER, "!say hi").embed().getString("description"))
        assertEquals("hello there", Bot.ask(OWNER, "!say hello there").getString("content"))
        assertEquals("OK Noted about member: late", Bot.ask(STAFF, "!note <@103> late").embed().getString("description"))
        assertEquals("\u274C You have no access to this command", Bot.ask(MEMBER, "!note <@103> late").embed().getString("description"))
        assertEquals("\u274C I need these permissions: Ban Members", Bot.ask(MEMBER, "!ban").embed().getString("description"))
        assertEquals("\u274C You need these permissions: Manage Messages", Bot.ask(MEMBER, "!echo <#202> hi").embed().getString("description"))
        // The echo goes to channel 202, not the channel it was asked in.
        assertEquals(Discord.SECOND, Bot.ask(STAFF, "!echo <#202> hi").getLong("channel_id"))
    }

    @Test
    fun `replies go through the reply forms`() {
        // fail throws IllegalStateException, not Command.Error, so the uncaught-exception form and
        // default error colour are used.
        val exception = Bot.ask(MEMBER, "!fail").embed()

        assertEquals("Something went wrong", exception.getString("title"))
        assertEquals("java.lang.IllegalStateException: Failed on purpose", exception.getString("description"))
        assertEquals(0xF04747, exception.getInt("color"))
        assertEquals("desktop", Bot.ask(MEMBER, "!probe platform").getString("content"))
    }

    class Secret : OwnerCommand() {
        override val aliases = listOf("secret")
        override val description = "Shown in help"
    }

    @Test
    fun `help lists the commands shown in help, owner and staff ones only when asked to`() {
        Bot.jda
        // The flag is true only while Secret registers, and help lists Secret after it is reset,
        // so the flag counts at registration.
        CommandHandler.displayStaffCommandsInHelp = true
        Secret().register()
        CommandHandler.displayStaffCommandsInHelp = false
        val lines = Bot.ask(MEMBER, "!help").embed().getString("description").lines()

        assertTrue("`!add <points> <member> | reset <member>` \u2014 Gives a member points" in lines)
        assertTrue("`!fail` \u2014 Fails on purpose" in lines)
        assertTrue("`!secret` \u2014 Shown in help" in lines)
        // say and note were registered while the flag was false.
        assertFalse(lines.any { it.startsWith("`!say") || it.startsWith("`!note") })
    }

    @Test
    fun `embed builds every part`() {
        val now = OffsetDateTime.now()
        val embed = embed {
            url = "https://example.org"
            title = "Title"
            description = "Description"
            timestamp = now
            color = Color.RED
            thumbnail { url = "https://example.org/thumbnail.png" }
            author { name = "Author"; icon = "https://example.org/author.png" }
            footer { text = "Footer" }
            image = EmbedBuilder.image { url = "https://example.org/image.png" }
            field { name = "Name"; value = "Value" }
            // A field given only inline = false gets ZERO_WIDTH_SPACE as its name; the field above
            // keeps the default inline true.
            fields += EmbedBuilder.field { inline = false }
        }

        assertEquals(listOf("https://example.org", "Title", "Description"), listOf(embed.url, embed.title, embed.description))
        assertEquals(now to Color.RED, embed.timestamp to embed.color)
        assertEquals("https://example.org/thumbnail.png", embed.thumbnail?.url)
        assertEquals("https://example.org/author.png", embed.author?.iconUrl)
        assertEquals("Footer", embed.footer?.text)
        assertEquals("https://example.org/image.png", embed.image?.url)
        assertEquals(listOf("Name" to true, EmbedBuilder.ZERO_WIDTH_SPACE to false), embed.fields.map { it.name to it.isInline })
    }

    @Test
    fun `pagination turns the page for its user only and not past its ends`() {
        val first = Bot.ask(MEMBER, "!numbers")
        // The edit and the removal of the user's reaction may come in either order.
        val turn = { user: Long, emoji: String ->
            Discord.react(user, first.getLong("id"), emoji)
            generateSequence { Discord.sent.poll(1, TimeUnit.SECONDS) }
                .map { if (it.hasKey("embeds")) it.embed().getObject("footer").getString("text") else it.getString("action") }.toSet()
        }

        assertEquals("Page 1 / 3", first.embed().getObject("footer").getString("text"))
        assertEquals((1..15).joinToString(", "), first.embed().getString("description"))
        assertEquals(listOf("\u2B05", "\u27A1"), listOf(Bot.next(), Bot.next()).map { it.getString("emoji") })
        // Left on page 1 and right on the last page only remove the user's reaction, with no edit.
        assertEquals(setOf("unreacted"), turn(MEMBER, "\u2B05"))
        assertEquals(setOf("Page 2 / 3", "unreacted"), turn(MEMBER, "\u27A1"))
        assertEquals(setOf("Page 3 / 3", "unreacted"), turn(MEMBER, "\u27A1"))
        assertEquals(setOf("unreacted"), turn(MEMBER, "\u27A1"))
        // Another user's reaction is neither handled nor removed.
        assertEquals(emptySet(), turn(STAFF, "\u2B05"))

        // With no content there is one page, and the null poll shows no arrows are added.
        pagination<Int> {
            channel = Discord.GENERAL
            user = MEMBER
            content = emptyList()
            creator { embed, numbers -> embed.description = "${numbers.size} numbers" }
        }.display()
        assertEquals("0 numbers", Bot.next().embed().getString("description"))
        assertNull(Discord.sent.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun `event waiter runs the action for the awaited event`() {
        assertEquals("What is your name?", Bot.ask(MEMBER, "!ask").getString("content"))
        // Staff's message does not answer the question; only the member's "Bob" does.
        Discord.post(STAFF, "Not me")
        assertEquals("Hello, Bob!", Bot.ask(MEMBER, "Bob").getString("content"))
    }

    @Test
    fun `extensions and utils`() {
        val channel = Bot.jda.getTextChannelById(Discord.GENERAL)!!
        Discord.sent.clear()
        val message = channel.send("text") { title = "sent" }.complete()

        assertEquals("text" to "sent", Bot.next().let { it.getString("content") to it.embed().getString("title") })
        message.edit { title = "edited" }.complete()
        assertEquals("edited", Bot.next().embed().getString("title"))
        assertFalse(channel.guild.getMemberById(OWNER)!!.isOnMobile)
        // isOwner holds for KDA.owner and not for the bot's own user.
        assertTrue(KDA.owner.isOwner())
        assertFalse(Bot.jda.selfUser.isOwner())
        assertEquals("I need these permissions: A, B", i18n("commandhandler.permissions.bot.error", "A, B"))
        assertTrue(arrayOf("Help").containsIgnoreCase("hELP"))
        assertFalse(emptyArray<String>().containsIgnoreCase("help"))
    }
}
