/*
 * Marks a sub-command method, chosen by matching its name to the first word.
 */
package ru.seldato.kda.commandhandler.annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class SubCommand
