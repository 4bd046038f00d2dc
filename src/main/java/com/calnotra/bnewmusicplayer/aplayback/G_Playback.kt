/*
 * Declares a player's contract: read-only connection, playing and position values, a writable
 * integer state, stop, play, pause and seek calls, and a nullable callback.
 */
package com.calnotra.bnewmusicplayer.aplayback

import android.support.v4.media.session.MediaSessionCompat

interface G_Playback {

    val isConnected: Boolean

    val isPlaying: Boolean

    var state: Int

    // Get the current playback position
    val currentStreamPosition: Long

    fun stop(notifyListeners: Boolean)

    fun play(item: MediaSessionCompat.QueueItem)

    fun pause()

    fun seekTo(position: Long)

    fun setCallback(callback: Callback?)

    interface Callback
}
