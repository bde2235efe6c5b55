/*
 * Contract for DSL builders: callers configure properties, then build() produces the finished
 * object.
 */
package ru.seldato.kda.builder

interface Builder<T> {
    fun build(): T
}
