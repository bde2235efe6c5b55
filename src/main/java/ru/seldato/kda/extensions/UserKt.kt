/*
 * Checks whether a user's id equals the owner id held by KDA.
 */
package ru.seldato.kda.extensions

import net.dv8tion.jda.api.entities.User

import ru.seldato.kda.KDA

inline fun User.isOwner(): Boolean {
    return KDA.ownerId == idLong
}
