/*
 * Shows a start screen with two animated GIF images, looping background audio and a guide overlay,
 * then runs a timed loading animation before opening MainActivity. Tapping the start button hides
 * it, resets seventeen loading segments to one visible, and reveals them one by one through nested
 * main-thread callbacks that finally start MainActivity with the audio's playback position. The
 * audio player and the pending callbacks follow the lifecycle: onResume builds and starts a fresh
 * player and resets the screen, while onPause cancels every pending step and releases the player.
 * A flag tracks whether the guide overlay is open so the back key can close it first.
 */
package com.lorlelin.apklogin.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.lorlelin.apklogin.R
import com.lorlelin.apklogin.utils.countUsers
import com.lorlelin.apklogin.utils.loadDataStringFromSharedPreferences
import com.lorlelin.apklogin.utils.saveDataToSharedPreferences

class HomeActivity : AppCompatActivity() {
    /**
     * Only non-null between onResume and onPause or onDestroy, so every use goes through a safe
     * call.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Mirrors whether contentGuide is visible; it is set wherever that visibility changes so
     * onBackPressed can tell whether back should close the overlay or leave the screen.
     */
    private var guideContentShowed: Boolean = false
    private var progressDialog: ProgressDialog? = null
    /**
     * Bound to the main looper so each posted loading step runs on the UI thread and may touch
     * views; onPause clears it with a null token, which removes every pending step at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // setCancelable(false) keeps the back key from dismissing the dialog while it is shown.
        progressDialog = ProgressDialog(this).apply {
            setCancelable(false)
        }
        // Opening the guide from its button and closing it by tapping the overlay itself keep the
        // flag in step with the visibility.
        findViewById<ImageView>(R.id.guideBtn).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.contentGuide).visibility = View.VISIBLE
            guideContentShowed = true
        }
        findViewById<ConstraintLayout>(R.id.contentGuide).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.contentGuide).visibility = View.GONE
            guideContentShowed = false
        }
        findViewById<LinearLayout>(R.id.startBtn).setOnClickListener {
            startActivatingProgress()
        }
        // Both images are loaded as animated GIFs from drawable resources, with the same resource
        // as placeholder until decoding finishes.
        Glide.with(this)
            .asGif()
            .load(R.drawable.shop_logo_icon)
            .placeholder(R.drawable.shop_logo_icon)
            .into(findViewById(R.id.shopLogo))
        Glide.with(this)
            .asGif()
            .load(R.drawable.bg_image)
            .placeholder(R.drawable.bg_image)
            .into(findViewById(R.id.backgroundImage))
        // The marker is written right after countUsers runs, so the call happens once per install;
        // any stored value other than the exact string "true" lets it run again.
        if(loadDataStringFromSharedPreferences(this, "firstOpenApp1") != "true") {
            countUsers()
            saveDataToSharedPreferences(this, "firstOpenApp1", "true")
        }
    }

    /**
     * Returning from MainActivity leaves the loading layout on screen, so the start button,
     * loading layout and guide are put back to their initial state on each resume.
     */
    override fun onResume() {
        super.onResume()
        // RESET
        findViewById<ConstraintLayout>(R.id.contentGuide).visibility = View.GONE
        guideContentShowed = false
        findViewById<LinearLayout>(R.id.startBtn).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
        // A new player is needed because onPause released the previous one; MediaPlayer.create
        // returns null when it fails, which the safe call covers, and each resume restarts the
        // sound from the beginning.
        mediaPlayer = MediaPlayer.create(this, R.raw.backsound)
        mediaPlayer?.start()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The first back press only closes an open guide; the default back behaviour runs only
        // when the guide is hidden.
        if (guideContentShowed) {
            findViewById<ConstraintLayout>(R.id.contentGuide).visibility = View.GONE
            guideContentShowed = false
        } else super.onBackPressed()
    }


    /**
     * Can run again after a return, which is why every segment's visibility is set first instead
     * of relying on the layout's defaults.
     */
    private fun startActivatingProgress() {
        // show loading progress
        findViewById<LinearLayout>(R.id.startBtn).visibility = View.GONE
        findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.VISIBLE
        // reset progress view
        findViewById<View>(R.id.itemLoading1).visibility = View.VISIBLE
        findViewById<View>(R.id.itemLoading2).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading3).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading4).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading5).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading6).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading7).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading8).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading9).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading10).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading11).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading12).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading13).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading14).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading15).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading16).visibility = View.INVISIBLE
        findViewById<View>(R.id.itemLoading17).visibility = View.INVISIBLE
        // Each step posts the next, so the delays add up. Segment 2 appears at 100 ms, 7 at 800
        // ms, 15 at 3300 ms and 17 at 3900 ms. MainActivity opens at 4100 ms. onPause removes these
        // callbacks, and onResume shows the start button again.
        handler.postDelayed({
            findViewById<View>(R.id.itemLoading2).visibility = View.VISIBLE
            handler.postDelayed({
                findViewById<View>(R.id.itemLoading3).visibility = View.VISIBLE
                handler.postDelayed({
                    findViewById<View>(R.id.itemLoading4).visibility = View.VISIBLE
                    handler.postDelayed({
                        findViewById<View>(R.id.itemLoading5).visibility = View.VISIBLE
                        handler.postDelayed({
                            findViewById<View>(R.id.itemLoading6).visibility = View.VISIBLE
                            handler.postDelayed({
                                findViewById<View>(R.id.itemLoading7).visibility = View.VISIBLE
                                handler.postDelayed({
                                    findViewById<View>(R.id.itemLoading8).visibility = View.VISIBLE
                                    handler.postDelayed({
                                        findViewById<View>(R.id.itemLoading9).visibility = View.VISIBLE
                                        handler.postDelayed({
                                            findViewById<View>(R.id.itemLoading10).visibility =
                                                View.VISIBLE
                                            handler.postDelayed({
                                                findViewById<View>(R.id.itemLoading11).visibility =
                                                    View.VISIBLE
                                                handler.postDelayed({
                                                    findViewById<View>(R.id.itemLoading12).visibility =
                                                        View.VISIBLE
                                                    handler.postDelayed({
                                                        findViewById<View>(R.id.itemLoading13).visibility =
                                                            View.VISIBLE
                                                        handler.postDelayed({
                                                            findViewById<View>(R.id.itemLoading14).visibility =
                                                                View.VISIBLE
                                                            handler.postDelayed({
                                                                findViewById<View>(R.id.itemLoading15).visibility =
                                                                    View.VISIBLE
                                                                handler.postDelayed({
                                                                    findViewById<View>(R.id.itemLoading16).visibility =
                                                                        View.VISIBLE
                                                                    handler.postDelayed({
                                                                        findViewById<View>(
                                                                            R.id.itemLoading17
                                                                        ).visibility = View.VISIBLE
                                                                        // Waits 200 ms after segment 17, so MainActivity
                                                                        // opens at 4100 ms from the tap.
                                                                        handler.postDelayed({
                                                                            startActivity(
                                                                                Intent(
                                                                                    this,
                                                                                    MainActivity::class.java
                                                                                ).apply {
                                                                                    // Sends the player's current position in
                                                                                    // milliseconds, read when this step runs; if the
                                                                                    // player was already released the value is 0.
                                                                                    // Opening MainActivity pauses this screen, which
                                                                                    // then releases the player.
                                                                                    putExtra(
                                                                                        "duration",
                                                                                        mediaPlayer?.currentPosition
                                                                                            ?: 0
                                                                                    )
                                                                                })
                                                                        }, 200)
                                                                    }, 500)
                                                                }, 100)
                                                            }, 1000)
                                                        }, 100)
                                                    }, 200)
                                                }, 200)
                                            }, 200)
                                        }, 200)
                                    }, 300)
                                }, 300)
                            }, 300)
                        }, 100)
                    }, 100)
                }, 100)
            }, 100)
        }, 100)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onPause normally releases the player before this runs, so the safe call leaves nothing
        // to do in that case; the null assignment keeps later calls from touching a released
        // player.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * The player is released and nulled on every pause, which is why onResume builds a new one.
     * A running loading chain is cancelled too.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        mediaPlayer?.release()
        mediaPlayer = null
    }

}
