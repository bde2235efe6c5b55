/*
 * Turns one raw command argument into a value of type T; register() adds the context to
 * CommandHandler.contexts.
 */
package ru.seldato.kda.commandhandler

abstract class CommandContext<T>(val type: Class<T>) {

    @Throws(Command.Error::class)
    abstract fun handle(event: Command.Event, index: Int, text: String, arg: String): T

    fun register() {
        CommandHandler.contexts += this
    }
}
