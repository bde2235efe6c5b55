/*
 * Grants access only to the member whose user ID equals KDA.ownerId; help visibility comes from
 * CommandHandler.displayStaffCommandsInHelp.
 */
package ru.seldato.kda.commandhandler

import ru.seldato.kda.KDA

abstract class OwnerCommand : Command() {

    override val displayInHelp = CommandHandler.displayStaffCommandsInHelp

    override fun checkAccess(event: Event) = KDA.ownerId == event.member.user.idLong
}
