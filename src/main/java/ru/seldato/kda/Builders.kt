/*
 * Public DSL entry points that turn a configuration lambda into a built object; each one delegates
 * to the shared reified helper, naming the concrete builder class and its result type.
 */
package ru.seldato.kda

import net.dv8tion.jda.api.JDA
import net.dv8tion.jda.api.entities.MessageEmbed
import ru.seldato.kda.builder.Builder
import ru.seldato.kda.builder.impl.ClientBuilder
import ru.seldato.kda.builder.impl.EmbedBuilder
import ru.seldato.kda.builder.impl.PaginationBuilder
import ru.seldato.kda.pagination.Pagination

// Creates the builder through its no-arg constructor, applies the init block and builds the result
private inline fun <reified B : Builder<out T>, T> build(init: B.() -> Unit): T {
    // Reflection needs a public no-arg constructor on B; for PaginationBuilder<T> the type
    // argument is erased, so one raw class serves every T.
    val builder = B::class.java.newInstance()

    builder.init()

    return builder.build()
}

@Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
inline fun client(init: ClientBuilder.() -> Unit): JDA = build<ClientBuilder, JDA>(init)

@Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
inline fun embed(init: EmbedBuilder.() -> Unit): MessageEmbed = build<EmbedBuilder, MessageEmbed>(init)

@Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
inline fun <T : Any> pagination(init: PaginationBuilder<T>.() -> Unit): Pagination<T> =
    build<PaginationBuilder<T>, Pagination<T>>(init)
