/*
 * Declares playback hooks for buffering percent, song change and start, play, pause and integer
 * progress updates.
 */
package com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback

import com.calnotra.bnewmusicplayer.model.Music

interface G_MediaPlayerPlayBack {
    fun onBufferingUpdate(percent: Int)

    fun onChange(music: Music)

    fun onStart(music: Music)

    fun play()

    fun pause()

    fun updateProgress(progress: Int)
}
