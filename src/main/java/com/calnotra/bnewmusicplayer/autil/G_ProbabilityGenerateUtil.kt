/*
 * Returns true with chance one in probability; a non-positive argument makes nextInt throw.
 */
package com.calnotra.bnewmusicplayer.autil

import java.util.Random

object G_ProbabilityGenerateUtil {
    fun generateProbability(probability: Int): Boolean {
        return Random().nextInt(probability) == 0
    }
}
