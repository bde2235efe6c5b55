/*
 * Looks up a bundle message by key and fills its numbered placeholders.
 */
package ru.seldato.kda.util

import ru.seldato.kda.KDA

fun i18n(key: String, vararg placeholders: Any): String {
    var message = KDA.bundle.getString(key)

    // For example, {0} becomes the first argument's text.
    placeholders.forEachIndexed { index, placeholder ->
        message = message.replace("{$index}", placeholder.toString())
    }

    return message
}
