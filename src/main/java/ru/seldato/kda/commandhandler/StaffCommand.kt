package ru.seldato.kda.commandhandler

import ru.seldato.kda.KDA

abstract class StaffCommand : Command() {

    /**
     * If you want to give access
     * for the command to somebody except staff/owner.
     *
     * For example, some channel owners.
     */
    open val users = emptySet<Long>()

    /**
     * Read once at construction; later flag changes do not affect existing commands.
     */
    override val displayInHelp = CommandHandler.displayStaffCommandsInHelp

    /**
     * The owner, any id in KDA.staffIds and any id in users all pass.
     */
    override fun checkAccess(event: Event) = KDA.ownerId == event.member.user.idLong || event.member.user.idLong in KDA.staffIds || event.member.user.idLong in users
}
