/*
 * Plays one video in a Media3 PlayerView, with the string extra VIDEO_PATH parsed into a Uri. The
 * ExoPlayer exists only between onStart and onStop. It is built, seeked to the stored position and
 * prepared on start, then released on stop after its position and play-when-ready flag are copied
 * back into fields. Those fields also pass through the saved Bundle, so playback resumes where it
 * stopped after recreation.
 */
package com.valvovex.app

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlayerActivity : ComponentActivity() {

    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null
    private var position: Long = 0L
    private var playWhenReady: Boolean = true
    private var videoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        playerView = findViewById<PlayerView>(R.id.playerView)!!

        val videoPath = intent.getStringExtra("VIDEO_PATH")
        videoUri = videoPath?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }

        position = savedInstanceState?.getLong("position") ?: 0L
        playWhenReady = savedInstanceState?.getBoolean("playing") ?: true

        // onStart returns early while videoUri is null, so no player is built for a missing path.
        if (videoUri == null) {
            Toast.makeText(this, "Video file not found", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        val uri = videoUri ?: return
        // Prevents a second player from being built while one already exists.
        if (player != null) return

        val exoPlayer = ExoPlayer.Builder(this).build()
        playerView.player = exoPlayer
        exoPlayer.setMediaItem(MediaItem.fromUri(uri))
        exoPlayer.seekTo(position)
        exoPlayer.playWhenReady = playWhenReady
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Toast.makeText(
                    this@PlayerActivity,
                    "Video playback failed: ${error.errorCodeName}",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
        exoPlayer.prepare()
        player = exoPlayer
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            // Reads the live player when there is one, otherwise the values stored at the last
            // onStop.
            putLong("position", player?.currentPosition ?: position)
            putBoolean("playing", player?.playWhenReady ?: playWhenReady)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        player?.let { p ->
            position = p.currentPosition
            playWhenReady = p.playWhenReady
            // Detaches the view before release so it does not keep a released player.
            playerView.player = null
            p.release()
        }
        player = null
        super.onStop()
    }
}
