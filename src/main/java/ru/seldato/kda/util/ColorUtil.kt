/*
 * Produces a new random color on every read.
 */
package ru.seldato.kda.util

import java.awt.Color
import kotlin.random.Random

class ColorUtil private constructor() {
    companion object {
        /**
         * Each HSB component is drawn from 1 to 255 and divided by 255.
         */
        @JvmStatic
        val random: Color
            get() = Color.getHSBColor(
                Random.nextInt(1, 256) / 255f,
                Random.nextInt(1, 256) / 255f,
                Random.nextInt(1, 256) / 255f
            )
    }
}
