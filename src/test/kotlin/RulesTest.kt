/*
 * Checks the rules the other tests rely on: what register refuses, the error text of each context,
 * the guild prefix and bot filter, and the event waiter's predicate, looping and timeout. These
 * tests share the same bot, so the prefix test restores the global prefix in finally.
 */
import Discord.MEMBER
import Discord.STAFF
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import net.dv8tion.jda.api.events.message.MessageReceivedEvent
import ru.seldato.kda.commandhandler.Command
import ru.seldato.kda.commandhandler.CommandHandler
import ru.seldato.kda.commandhandler.contexts.BooleanContext
import ru.seldato.kda.commandhandler.contexts.IntContext
import ru.seldato.kda.commandhandler.contexts.LongContext
import ru.seldato.kda.commandhandler.contexts.MemberContext
import ru.seldato.kda.commandhandler.contexts.RoleContext
import ru.seldato.kda.commandhandler.contexts.TextChannelContext
import ru.seldato.kda.eventwaiter.waitEvent
import ru.seldato.kda.extensions.wait
import ru.seldato.kda.util.i18n

/**
 * The rules and error paths that the library's parts rest on.
 */
class RulesTest {

    @Test
    fun `register refuses empty aliases, aliases with spaces and an empty description`() {
        listOf(emptyList<String>() to "Bad", listOf("two words") to "Bad", listOf("bad") to "").forEach { (names, text) ->
            val command = object : Command() {
                override val aliases = names
                override val description = text
            }

            assertFailsWith<IllegalArgumentException> { command.register() }
            // A refused command is not left in the handler's list.
            assertFalse(command in CommandHandler.commands)
        }
    }

    @Test
    fun `each context fails with its own text`() {
        // This run fills Probe.event with a real guild event for the contexts below.
        Bot.ask(MEMBER, "!probe contexts true 1 <@102> <@103> <@&203> <#202>")

        mapOf(BooleanContext to "boolean", IntContext to "int", LongContext to "long", MemberContext to "member",
              RoleContext to "role", TextChannelContext to "textchannel").forEach { (context, name) ->
            val error = assertFailsWith<Command.Error> { context.handle(Probe.event, 2, "nobody here", "nobody") }

            assertEquals(i18n("commandhandler.contexts.$name.error"), error.message)
        }
    }

    @Test
    fun `the guild's prefix replaces the global one, and bots are not answered`() {
        Bot.guildPrefix = "?"
        try {
            assertEquals("OK staff got 1 points", Bot.ask(MEMBER, "?add 1 <@102>").embed().getString("description"))
            // Neither the old prefix nor a bot author may get an answer within two seconds.
            Discord.post(MEMBER, "!add 1 <@102>")
            Discord.post(Discord.BOT, "?add 1 <@102>")
            assertNull(Discord.sent.poll(2, TimeUnit.SECONDS))
        } finally {
            Bot.guildPrefix = null
        }
    }

    @Test
    fun `event waiter keeps to its predicate, loop and time`() {
        Bot.jda
        val once = CopyOnWriteArrayList<String>()
        val looped = CopyOnWriteArrayList<String>()
        // once takes the first staff message only; looped takes each until its two seconds pass.
        // Both reject the member's "c" by predicate.
        waitEvent(MessageReceivedEvent::class.java, false, 1L to TimeUnit.MINUTES, { it.author.idLong == STAFF }) { once += it.message.contentRaw }
        MessageReceivedEvent::class.wait(true, 2L to TimeUnit.SECONDS, { it.author.idLong == STAFF }) { looped += it.message.contentRaw }

        listOf("a", "b").forEach { Discord.post(STAFF, it) }
        Discord.post(MEMBER, "c")
        Thread.sleep(1000)
        assertEquals(listOf("a"), once)
        assertEquals(listOf("a", "b"), looped)

        // After 2.5 s in all, the loop has expired, so "d" is not added.
        Thread.sleep(1500)
        Discord.post(STAFF, "d")
        Thread.sleep(500)
        assertEquals(listOf("a", "b"), looped)

        // A waiter that times out while the event is matched leaves the others to match it
        MessageReceivedEvent::class.wait(false, 1L to TimeUnit.SECONDS, { Thread.sleep(2000); false }) {}
        MessageReceivedEvent::class.wait(false, 1L to TimeUnit.MINUTES) { once += it.message.contentRaw }
        Discord.post(STAFF, "e")
        Thread.sleep(2500)
        assertEquals(listOf("a", "e"), once)
    }
}
