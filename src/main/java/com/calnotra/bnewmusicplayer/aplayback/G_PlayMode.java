/*
 * Names the three play orders, queue, single and random, as an enum with no further state.
 */
package com.calnotra.bnewmusicplayer.aplayback;

public enum G_PlayMode {
    QUEUE, SINGLE, RANDOM
}
