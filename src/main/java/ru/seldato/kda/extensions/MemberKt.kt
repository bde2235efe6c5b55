/*
 * Reports whether a member appears active only on the mobile client.
 */
package ru.seldato.kda.extensions

import net.dv8tion.jda.api.OnlineStatus
import net.dv8tion.jda.api.entities.ClientType
import net.dv8tion.jda.api.entities.Member

val Member.isOnMobile: Boolean get() {
    val mobile = getOnlineStatus(ClientType.MOBILE)

    // Idle counts as inactive, so an idle phone gives false.
    if (mobile == OnlineStatus.OFFLINE || mobile == OnlineStatus.IDLE)
        return false

    val desktop = getOnlineStatus(ClientType.DESKTOP)

    // Any active desktop or web session rules out mobile-only; mobile online plus web online gives
    // false.
    if (desktop != OnlineStatus.OFFLINE && desktop != OnlineStatus.IDLE)
        return false

    val web = getOnlineStatus(ClientType.WEB)

    if (web != OnlineStatus.OFFLINE && web != OnlineStatus.IDLE)
        return false

    return true
}
