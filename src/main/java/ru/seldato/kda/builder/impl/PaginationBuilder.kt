/*
 * Collects the settings for a paginated listing and passes them to the Pagination constructor in
 * build() unchanged.
 */
package ru.seldato.kda.builder.impl

import java.util.concurrent.TimeUnit

import ru.seldato.kda.builder.Builder
import ru.seldato.kda.pagination.Pagination

class PaginationBuilder<T : Any> : Builder<Pagination<T>> {
    var channel: Long = 0L
    var user: Long = 0L
    /**
     * Amount and unit are kept together; the default is 3 minutes.
     */
    var time: Pair<Long, TimeUnit> = 3L to TimeUnit.MINUTES
    var arrowLeft: String = "\u2B05"
    var arrowRight: String = "\u27A1"
    var displayPageNumbers: Boolean = true
    var itemsOnPage: Int = 15
    /**
     * Both content and creator must be set before build(); otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var content: Collection<T>
    lateinit var creator: (EmbedBuilder, Collection<T>) -> Unit

    /**
     * Lets the lambda be set with trailing-lambda syntax.
     */
    fun creator(creator: (EmbedBuilder, Collection<T>) -> Unit) {
        this.creator = creator
    }

    override fun build(): Pagination<T> {
        return Pagination(
            channel,
            user,
            time,
            arrowLeft,
            arrowRight,
            displayPageNumbers,
            itemsOnPage,
            content,
            creator
        )
    }
}
