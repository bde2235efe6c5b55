/*
 * Holds process-wide bot state filled by setup; reading api, staffIds, bundle or owner before
 * setup throws.
 */
package ru.seldato.kda

import java.util.Locale
import java.util.ResourceBundle
import net.dv8tion.jda.api.JDA
import net.dv8tion.jda.api.entities.User

object KDA {

    lateinit var api: JDA

    var ownerId: Long = 0

    lateinit var staffIds: Set<Long>

    /**
     * Resolved from the client's user cache on every read; throws IllegalStateException when not
     * found.
     */
    val owner: User
        get() = checkNotNull(api.getUserById(ownerId)) {
            "Could not find the owner with ID $ownerId"
        }

    lateinit var bundle: ResourceBundle

    fun setup(api: JDA, ownerId: Long, staffIds: Set<Long>, locale: Locale) {
        this.api = api
        this.staffIds = staffIds
        this.ownerId = ownerId
        bundle = ResourceBundle.getBundle("messages", locale)
    }
}
