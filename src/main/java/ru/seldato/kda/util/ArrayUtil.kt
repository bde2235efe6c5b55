/*
 * Checks whether any string in an array equals the element, ignoring case.
 */
package ru.seldato.kda.util

fun Array<String>.containsIgnoreCase(element: String) = any { it.equals(element, true) }
