/*
 * Provides a Kotlin DSL that assembles JDA MessageEmbed objects. Each nested builder collects its
 * settings inside a lambda run through apply, then turns them into the matching embed part. The
 * member functions store that part on the enclosing EmbedBuilder. The companion variants only
 * return it, so a part can be built on its own and assigned later. build() then combines every
 * stored part into one rich embed.
 */
package ru.seldato.kda.builder.impl

import java.awt.Color
import java.time.OffsetDateTime

import net.dv8tion.jda.api.entities.EmbedType
import net.dv8tion.jda.api.entities.MessageEmbed
import net.dv8tion.jda.api.entities.Role

import ru.seldato.kda.builder.Builder

class EmbedBuilder : Builder<MessageEmbed> {
    companion object {
        const val ZERO_WIDTH_SPACE = "\u200E"

        /**
         * Unlike the member function of the same name, this touches no EmbedBuilder state; the
         * result must be assigned by the caller.
         */
        fun thumbnail(init: ThumbnailBuilder.() -> Unit): MessageEmbed.Thumbnail {
            return ThumbnailBuilder().apply(init).build()
        }

        fun author(init: AuthorBuilder.() -> Unit): MessageEmbed.AuthorInfo {
            return AuthorBuilder().apply(init).build()
        }

        fun footer(init: FooterBuilder.() -> Unit): MessageEmbed.Footer {
            return FooterBuilder().apply(init).build()
        }

        fun image(init: ImageBuilder.() -> Unit): MessageEmbed.ImageInfo {
            return ImageBuilder().apply(init).build()
        }

        fun field(init: FieldBuilder.() -> Unit): MessageEmbed.Field {
            return FieldBuilder().apply(init).build()
        }
    }

    /**
     * Every property starts as null and is passed to MessageEmbed as is when left unset.
     */
    var url: String? = null
    var title: String? = null
    var description: String? = null
    var timestamp: OffsetDateTime? = null
    var color: Color? = null
    var thumbnail: MessageEmbed.Thumbnail? = null
    var author: MessageEmbed.AuthorInfo? = null
    var footer: MessageEmbed.Footer? = null
    var image: MessageEmbed.ImageInfo? = null

    /**
     * The reference is read-only but the list is mutable; field() appends to it in call order, and
     * callers may also add to it directly.
     */
    val fields: ArrayList<MessageEmbed.Field> = arrayListOf()

    /**
     * A second call replaces the earlier thumbnail; author, footer and image behave the same way.
     */
    fun thumbnail(init: ThumbnailBuilder.() -> Unit) {
        thumbnail = ThumbnailBuilder().apply(init).build()
    }

    fun author(init: AuthorBuilder.() -> Unit) {
        author = AuthorBuilder().apply(init).build()
    }

    fun footer(init: FooterBuilder.() -> Unit) {
        footer = FooterBuilder().apply(init).build()
    }

    fun image(init: ImageBuilder.() -> Unit) {
        image = ImageBuilder().apply(init).build()
    }

    /**
     * Appends instead of replacing, so each call adds one more field.
     */
    fun field(init: FieldBuilder.() -> Unit) {
        fields += FieldBuilder().apply(init).build()
    }

    override fun build(): MessageEmbed {
        // Color.rgb packs alpha into the top byte, so Color(255, 0, 0) becomes 0xFFFF0000
        // (-65536). The two null arguments leave the site provider and video slots empty.
        return MessageEmbed(
            url,
            title,
            description,
            EmbedType.RICH,
            timestamp,
            // raw value meaning "no color set"
            color?.rgb ?: Role.DEFAULT_COLOR_RAW,
            thumbnail,
            null,
            author,
            null,
            footer,
            image,
            fields
        )
    }

    class ThumbnailBuilder : Builder<MessageEmbed.Thumbnail> {
        var url: String? = null

        override fun build(): MessageEmbed.Thumbnail {
            // Only the url can be configured; the proxy url is null and the width and height are
            // fixed at 0.
            return MessageEmbed.Thumbnail(url, null, 0, 0)
        }
    }

    class AuthorBuilder : Builder<MessageEmbed.AuthorInfo> {
        var name: String? = null
        var url: String? = null
        var icon: String? = null

        override fun build(): MessageEmbed.AuthorInfo {
            return MessageEmbed.AuthorInfo(name, url, icon, null)
        }
    }

    class FooterBuilder : Builder<MessageEmbed.Footer> {
        var text: String? = null
        var icon: String? = null

        override fun build(): MessageEmbed.Footer {
            return MessageEmbed.Footer(text, icon, null)
        }
    }

    class ImageBuilder : Builder<MessageEmbed.ImageInfo> {
        var url: String? = null

        override fun build(): MessageEmbed.ImageInfo {
            return MessageEmbed.ImageInfo(url, null, 0, 0)
        }
    }

    class FieldBuilder : Builder<MessageEmbed.Field> {
        /**
         * name and value are non-null Strings, so they default to the constant instead of null.
         * inline starts as true unless it is set.
         */
        var name: String = ZERO_WIDTH_SPACE
        var value: String = ZERO_WIDTH_SPACE
        var inline: Boolean = true

        override fun build(): MessageEmbed.Field {
            return MessageEmbed.Field(name, value, inline)
        }
    }
}
