// Stand-in for Discord, which cannot be reached here: the REST API on https://discord.com:443
// (stubs/hosts points that name at this machine) and a plain ws:// gateway, holding one guild, so
// that the real JDA logs in and exchanges messages. Run by itself it is a console (see README).
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.utils.data.DataArray
import net.dv8tion.jda.api.utils.data.DataObject
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

object Discord {
    const val GUILD = 200L
    const val GENERAL = 201L
    const val SECOND = 202L
    const val STAFF_ROLE = 203L
    const val OWNER = 101L
    const val STAFF = 102L
    const val MEMBER = 103L
    const val BOT = 104L

    val names = mapOf(OWNER to "owner", STAFF to "staff", MEMBER to "member", BOT to "bot")

    // The staff role adds its permissions to those of @everyone.
    private val EVERYONE_PERMISSIONS = Permission.getRaw(Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND,
        Permission.MESSAGE_EMBED_LINKS, Permission.MESSAGE_ADD_REACTION, Permission.MESSAGE_HISTORY)
    private val STAFF_PERMISSIONS = Permission.getRaw(Permission.KICK_MEMBERS, Permission.MESSAGE_MANAGE)

    /**
     * What the bot sent, edited or reacted with, oldest first: message objects with "action"
     * "sent" or "edited", or {"action": "reacted" or "unreacted", "message_id", "emoji"}.
     */
    val sent = LinkedBlockingQueue<DataObject>()

    private val channelOfMessage = ConcurrentHashMap<Long, Long>()
    private val ids = AtomicLong(1000)
    private val sequence = AtomicInteger()
    private lateinit var https: HttpsServer
    private lateinit var gateway: WebSocketServer
    @Volatile private var session: WebSocket? = null

    fun start() {
        val password = "stand-in".toCharArray()
        val keys = KeyManagerFactory.getInstance("SunX509")
        keys.init(KeyStore.getInstance("PKCS12").apply { File("stubs/discord.p12").inputStream().use { load(it, password) } }, password)
        https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        https.createContext("/api/v9/", ::rest)
        https.start()

        val started = CountDownLatch(1)
        gateway = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            override fun onStart() = started.countDown()
            override fun onOpen(socket: WebSocket, handshake: ClientHandshake) =
                socket.send(payload(10, DataObject.empty().put("heartbeat_interval", 41250)))
            override fun onClose(socket: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onError(socket: WebSocket?, exception: Exception) = exception.printStackTrace()
            override fun onMessage(socket: WebSocket, text: String) {
                when (DataObject.fromJson(text).getInt("op")) {
                    1 -> socket.send(payload(11, null))
                    // Identify is answered with READY and GUILD_CREATE whatever token it carries,
                    // whereas Discord closes the gateway on a bad token.
                    2 -> identify(socket)
                }
            }
        }
        gateway.isReuseAddr = true
        gateway.start()
        started.await()
    }

    fun stop() {
        gateway.stop()
        https.stop(0)
    }

    /**
     * A message typed by a member; returns its id.
     */
    fun post(author: Long, content: String): Long {
        val id = ids.incrementAndGet()
        val mentions = Regex("<@!?(\\d+)>").findAll(content).map { it.groupValues[1].toLong() }.distinct()
            .map { user(it).put("member", member(it)) }.toList()
        val roles = Regex("<@&(\\d+)>").findAll(content).map { it.groupValues[1].toLong() }.distinct().toList()

        channelOfMessage[id] = GENERAL
        dispatch("MESSAGE_CREATE", message(id, GENERAL, author, content, DataArray.empty())
            .put("mentions", DataArray.fromCollection(mentions))
            .put("mention_roles", DataArray.fromCollection(roles)))
        return id
    }

    fun react(user: Long, messageId: Long, emoji: String) = dispatch("MESSAGE_REACTION_ADD", DataObject.empty()
        .put("user_id", user).put("message_id", messageId).put("channel_id", channelOfMessage[messageId])
        .put("guild_id", GUILD).put("member", member(user)).put("emoji", DataObject.empty().put("id", null).put("name", emoji)))

    private fun identify(socket: WebSocket) {
        session = socket
        dispatch("READY", DataObject.empty()
            .put("v", 9).put("session_id", "stand-in").put("user", user(BOT).put("verified", true))
            .put("guilds", DataArray.empty().add(DataObject.empty().put("id", GUILD).put("unavailable", true)))
            .put("private_channels", DataArray.empty()))
        dispatch("GUILD_CREATE", DataObject.empty()
            .put("id", GUILD).put("name", "Stand-in").put("owner_id", OWNER).put("afk_timeout", 300)
            .put("member_count", names.size)
            .put("roles", DataArray.empty().add(role(GUILD, "@everyone", 0, EVERYONE_PERMISSIONS)).add(role(STAFF_ROLE, "staff", 1, STAFF_PERMISSIONS)))
            .put("channels", DataArray.empty().add(channel(GENERAL, "general")).add(channel(SECOND, "second")))
            .put("members", DataArray.fromCollection(names.keys.map(::member)))
            .put("threads", DataArray.empty()).put("emojis", DataArray.empty()).put("voice_states", DataArray.empty()))
    }

    private fun rest(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v9/").split("/")
        val body = exchange.requestBody.readBytes().let { if (it.isEmpty()) DataObject.empty() else DataObject.fromJson(it) }
        val (code, response) = when {
            path == listOf("gateway") -> 200 to DataObject.empty().put("url", "ws://discord.com:${gateway.port}")
            path == listOf("users", "@me") -> 200 to user(BOT)
            // Any POST to a three-part path is stored as a sent message without checking the bot's
            // channel permissions, where Discord refuses a send the bot may not make.
            path.size == 3 && exchange.requestMethod == "POST" -> 200 to write("sent", ids.incrementAndGet(), path[1].toLong(), body)
            path.size == 4 && exchange.requestMethod == "PATCH" -> 200 to write("edited", path[3].toLong(), path[1].toLong(), body)
            path.getOrNull(4) == "reactions" -> {
                val action = if (exchange.requestMethod == "PUT") "reacted" else "unreacted"
                sent += DataObject.empty().put("action", action).put("message_id", path[3].toLong()).put("emoji", path[5])
                204 to null
            }
            else -> {
                System.err.println("Stand-in Discord has no ${exchange.requestMethod} ${exchange.requestURI}")
                404 to DataObject.empty().put("message", "Unknown route").put("code", 0)
            }
        }
        val bytes = response?.toJson() ?: ByteArray(0)

        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (response == null) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Keeps what the bot sent under the message's id; echoed embeds need their type.
     */
    private fun write(action: String, id: Long, channel: Long, body: DataObject): DataObject {
        val embeds = body.optArray("embeds").orElseGet(DataArray::empty)
        embeds.stream(DataArray::getObject).forEach { it.put("type", "rich") }
        channelOfMessage[id] = channel

        // Each edit rebuilds the whole message, so a PATCH with only embeds sets the content to
        // empty, while Discord keeps fields an edit leaves out. Bot messages also get empty
        // mentions, while Discord fills them from the content.
        val message = message(id, channel, BOT, body.getString("content", ""), embeds)
            .put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty())
        sent += DataObject.fromJson(message.toJson()).put("action", action)
        return message
    }

    private fun payload(op: Int, data: DataObject?) = DataObject.empty().put("op", op).put("d", data).toString()

    private fun dispatch(type: String, data: DataObject) =
        session?.send(DataObject.empty().put("op", 0).put("t", type).put("s", sequence.incrementAndGet()).put("d", data).toString())

    private fun user(id: Long) = DataObject.empty()
        .put("id", id).put("username", names[id]).put("discriminator", "0001").put("bot", id == BOT)

    private fun member(id: Long) = DataObject.empty()
        .put("user", user(id)).put("joined_at", "2021-01-01T00:00:00Z")
        .put("roles", if (id == STAFF || id == BOT) DataArray.empty().add(STAFF_ROLE) else DataArray.empty())

    private fun role(id: Long, name: String, position: Int, permissions: Long) = DataObject.empty()
        .put("id", id).put("name", name).put("position", position).put("permissions", permissions).put("color", 0)

    private fun channel(id: Long, name: String) = DataObject.empty()
        .put("id", id).put("type", 0).put("name", name).put("position", id - GENERAL).put("permission_overwrites", DataArray.empty())

    private fun message(id: Long, channel: Long, author: Long, content: String, embeds: DataArray) = DataObject.empty()
        .put("id", id).put("channel_id", channel).put("guild_id", GUILD).put("author", user(author)).put("member", member(author))
        .put("content", content).put("embeds", embeds).put("attachments", DataArray.empty()).put("type", 0)
        .put("timestamp", OffsetDateTime.now().toString())

    /**
     * One line for what the bot did, as the console prints it.
     */
    fun describe(record: DataObject): String {
        val action = record.getString("action")

        if (!record.hasKey("content"))
            return "bot $action ${record.getString("emoji")} on ${record.getLong("message_id")}"

        val parts = mutableListOf(record.getString("content"))
        record.getArray("embeds").stream(DataArray::getObject).forEach { embed ->
            parts += listOf("title", "description").map { embed.getString(it, "") }
            parts += embed.optArray("fields").orElseGet(DataArray::empty).stream(DataArray::getObject)
                .map { "${it.getString("name")}: ${it.getString("value")}" }.toList()
            parts += embed.optObject("footer").map { it.getString("text", "") }.orElse("")
            parts += if (embed.isNull("color")) "" else "color #%06x".format(embed.getInt("color"))
        }
        return "bot $action ${record.getLong("id")} in #${if (record.getLong("channel_id") == GENERAL) "general" else "second"}: " +
            parts.filter { it.isNotEmpty() }.joinToString(" | ")
    }
}

/**
 * The console: each line is a message or a reaction from one of the stand-in's members.
 */
fun main() {
    Discord.start()
    Thread { while (true) println(Discord.describe(Discord.sent.take())) }.apply { isDaemon = true }.start()
    println("Stand-in Discord is up. Type  NAME: TEXT  or  NAME react MESSAGE_ID EMOJI  (owner, staff, member)")
    val ids = Discord.names.entries.associate { (id, name) -> name to id }

    generateSequence(::readLine).forEach { line ->
        val message = Regex("(\\w+): (.*)").matchEntire(line)
        val reaction = Regex("(\\w+) react (\\d+) (\\S+)").matchEntire(line)

        when {
            message != null && message.groupValues[1] in ids ->
                Discord.post(ids.getValue(message.groupValues[1]), message.groupValues[2])
            reaction != null && reaction.groupValues[1] in ids ->
                Discord.react(ids.getValue(reaction.groupValues[1]), reaction.groupValues[2].toLong(), reaction.groupValues[3])
            else -> println("Unknown line; names: ${ids.keys}")
        }
    }
}
