/*
 * Drives the start screen under Robolectric: the guide panel opening and closing, how back behaves
 * while it is open, the loading bar that fills its segments on a fixed schedule before launching
 * MainActivity, the background music's lifecycle, and leaving partway through the bar. Before each
 * test the music resource is registered with the media shadow. Every player the activity creates
 * is collected in order, so players[0] is the one started at launch and later indexes are players
 * made on resume. Time moves only when a test idles the main looper, which keeps the bar's timing
 * checks exact.
 */
package com.lorlelin.apklogin.activity

import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.lorlelin.apklogin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun registerMusic() {
        val context = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.backsound}")
        // Gives the resource a 60000 ms duration and no preparation delay, so the player can start
        // at once and its position keeps growing for the whole test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(60000, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // Frame callbacks then run 1 ms after being posted, small enough for the 20 ms slack used
        // below.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
    }

    @Test
    fun guideOpensOnItsButtonAndClosesOnTapOrBack() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val activity = controller.get()
        val guide = activity.findViewById<View>(R.id.contentGuide)
        assertEquals(View.GONE, guide.visibility)

        activity.findViewById<View>(R.id.guideBtn).performClick()
        assertEquals(View.VISIBLE, guide.visibility)
        guide.performClick()
        assertEquals(View.GONE, guide.visibility)

        activity.findViewById<View>(R.id.guideBtn).performClick()
        // A back press with the guide open only closes it; the activity finishes only on a back
        // press with the guide already closed.
        activity.onBackPressed()
        assertEquals(View.GONE, guide.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadingBarFillsInOrderThenOpensThePortalWithTheMusicPosition() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val activity = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        // Segments are found by the ids itemLoading1 to itemLoading17, so a renamed or missing
        // segment fails here.
        fun segment(n: Int) = activity.findViewById<View>(
            activity.resources.getIdentifier("itemLoading$n", "id", activity.packageName)
        ).visibility
        assertEquals(1, players.size)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players[0]).state)

        activity.findViewById<View>(R.id.startBtn).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.startBtn).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingLayout).visibility)
        assertEquals(View.VISIBLE, segment(1))
        assertEquals(View.INVISIBLE, segment(2))
        val start = SystemClock.uptimeMillis()
        // For example, the first pair idles until 120 ms after the click and expects segment 2
        // shown and segment 3 still hidden; the last pair expects segment 17, the final one, shown
        // at 3900 ms.
        for ((at, shown) in listOf(100L to 2, 800L to 7, 3300L to 15, 3900L to 17)) {
            // Each chained post lands one frame delay (1 ms) late, hence the 20 ms of slack.
            looper.idleFor(Duration.ofMillis(start + at + 20 - SystemClock.uptimeMillis()))
            assertEquals(View.VISIBLE, segment(shown))
            if (shown < 17) assertEquals(View.INVISIBLE, segment(shown + 1))
        }
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // About 4120 ms after the click, the portal has been started.
        looper.idleFor(Duration.ofMillis(200))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The extra carries the music position read at launch. It is at least the 4.1 s the bar
        // has run, and no more than where the still-playing player is now.
        assertTrue(next.getIntExtra("duration", -1) in 4100..players[0].currentPosition)

        // The player is released on pause, and a new one starts from the beginning on resume.
        controller.pause()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        controller.resume()
        // A position under 100 ms shows the new player started from zero rather than from the
        // released one's position.
        assertTrue(players[1].currentPosition < 100)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players[1]).state)
    }

    @Test
    fun leavingDuringTheLoadingBarCancelsIt() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.startBtn).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Pausing and stopping 1000 ms in, then waiting 5000 ms, well past the bar's roughly 4.1
        // s, must launch nothing. Coming back then shows the start button again.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        controller.start().resume()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startBtn).visibility)
    }
}
