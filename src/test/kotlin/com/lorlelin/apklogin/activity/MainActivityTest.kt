/*
 * Exercises MainActivity under Robolectric by calling the WebViewClient the activity installed,
 * since the shadow WebView loads nothing and fires no page events itself. Before each test the
 * music resource is registered and every created player is collected. openPortal then launches the
 * activity with a 1500 ms music position and idles 10 ms so its startup posts have run; tests that
 * reopen it replace controller, activity and webView together. Timers such as the game pollers and
 * the auto-tap advance only through idle(), so each check waits a measured number of milliseconds
 * past the delay under test.
 */
package com.lorlelin.apklogin.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RadioGroup
import android.widget.TextView
import com.lorlelin.apklogin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The first page the activity loads, and the one the home button goes back to.
     */
    private val mainPage = "https://portal.example/account/register/100000000"
    private val app = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<MediaPlayer>()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * A getter rather than a stored value, so it follows webView when openPortal swaps in a new
     * activity.
     */
    private val client get() = shadowOf(webView).webViewClient

    @Before
    fun registerMusic() {
        val uri = Uri.parse("android.resource://${app.packageName}/${R.raw.backsound}")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60000, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
        openPortal()
    }

    /** Opens the portal as the start screen's loading bar does. */
    private fun openPortal() {
        // The music is expected to resume at this position, checked below as 1500 to 1600 ms.
        val intent = Intent(app, MainActivity::class.java).putExtra("duration", 1500)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        webView = activity.findViewById(R.id.webView)
        idle(10)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    private fun widgetSize() = activity.findViewById<View>(R.id.btnWidget).layoutParams.width

    private fun dimension(id: Int) = activity.resources.getDimensionPixelSize(id)

    /** Robolectric's WebView titles each page with its URL. */
    private fun finishPage(url: String) {
        // Loading first makes webView.url the given address, which the game pollers match against,
        // before the finish callback fires.
        webView.loadUrl(url)
        client.onPageFinished(webView, url)
    }

    private fun touch(view: View, vararg steps: Pair<Int, Float>) {
        // Each step becomes its own event with the same value for x and y. A step of 20f touches
        // at (20, 20), and a drag from 20f to 80f moves 60 px along each axis.
        for ((action, at) in steps) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))
    }

    /**
     * Only the description varies, since the activity chooses between ignoring an error and
     * offering reload by its text.
     */
    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_UNKNOWN
        override fun getDescription() = description
    }

    /**
     * Looks like a user-tapped main-frame GET with no headers, the kind of request the client
     * makes routing decisions for.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsThePortalBehindTheSplashUntilItShows() {
        assertEquals(mainPage, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(View.VISIBLE, visibility(R.id.startingLayout))
        // The splash is removed when the page becomes visible, not when it finishes.
        client.onPageCommitVisible(webView, mainPage)
        assertEquals(View.GONE, visibility(R.id.startingLayout))
    }

    @Test
    fun musicGoesOnFromTheStartScreenPositionAndFollowsTheScreen() {
        val player = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        // The small window above 1500 allows for the 10 ms idled at launch.
        assertTrue(player.currentPosition in 1500..1600)
        controller.pause()
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)
        controller.resume()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        // Destroying releases the player, which puts it in the END state, while pause only pauses
        // it.
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun cacheMissOffersReloadWithATrailingSlashAndHome() {
        // A refused connection leaves the reload panel hidden. Only a cache miss shows it, and the
        // next page start hides it again.
        client.onReceivedError(webView, request(mainPage), error("net::ERR_CONNECTION_REFUSED"))
        assertEquals(View.GONE, visibility(R.id.reloadLayout))
        client.onReceivedError(webView, request(mainPage), error("net::ERR_CACHE_MISS"))
        assertEquals(View.VISIBLE, visibility(R.id.reloadLayout))
        client.onPageStarted(webView, mainPage, null)
        assertEquals(View.GONE, visibility(R.id.reloadLayout))

        // Reload takes the last finished URL and appends a slash, so the lobby gains a trailing
        // slash, while a URL that already ends in one is loaded as is.
        client.onPageFinished(webView, "https://portal.example/lobby")
        activity.findViewById<View>(R.id.btnReload).performClick()
        assertEquals("https://portal.example/lobby/", shadowOf(webView).lastLoadedUrl)
        client.onPageFinished(webView, "https://portal.example/lobby/")
        // Loading the main page without a finish event leaves the reload target at the last
        // finished URL, so reload still goes to the lobby with the slash.
        webView.loadUrl(mainPage)
        activity.findViewById<View>(R.id.btnReload).performClick()
        assertEquals("https://portal.example/lobby/", shadowOf(webView).lastLoadedUrl)
        activity.findViewById<View>(R.id.btnHome).performClick()
        assertEquals(mainPage, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun webLinksStayInsideAndOtherLinksGoToAnAppThatTakesThem() {
        // An https link stays in the WebView: the client loads it itself and reports the load as
        // handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example/promo")))
        assertEquals("https://portal.example/promo", shadowOf(webView).lastLoadedUrl)

        // With activity checking on, starting an intent that no registered app resolves throws, so
        // only the dialer registered below can take the tel link.
        shadowOf(app).checkActivities(true)
        val dial = Intent(Intent.ACTION_VIEW, Uri.parse("tel:123"))
        val dialer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dial" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(dial, dialer)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        // The tel link leaves as an ACTION_VIEW intent, and the WebView stays on the promo page.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("tel:123"), started.data)
        assertEquals("https://portal.example/promo", shadowOf(webView).lastLoadedUrl)
        // No app is registered for the market link, and the client answers false.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("market://details?id=x")))
    }

    @Test
    fun backGoesBackInThePageOrLeavesAndAlwaysResetsTheWidget() {
        // Puts the screen in a busy state first. Auto-tap is started, handleWidgetSize is called
        // with false and the mode panel is shown, with two history entries so the WebView can go
        // back.
        client.onPageFinished(webView, mainPage)
        activity.findViewById<View>(R.id.okModeBtn).performClick()
        activity.handleWidgetSize(false)
        activity.showWidgetMode()
        shadowOf(webView).pushEntryToHistory(mainPage)
        shadowOf(webView).pushEntryToHistory("https://portal.example/lobby")

        // The first back goes back one page and still resets auto-tap, the widget size and both
        // panels. The second back finishes the activity instead.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        assertFalse(activity.isAutoClicking)
        assertEquals(dimension(R.dimen.max_widget), widgetSize())
        assertEquals(View.GONE, visibility(R.id.contentWidgetMode))
        assertEquals(View.GONE, visibility(R.id.contentWidgetConnected))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pollersShrinkTheWidgetAndOfferTheModeOnceAGameHasLoaded() {
        // Three URL parts with titles the activity treats as games, plus a game URL whose title it
        // does not. That last case still shrinks the widget but neither marks the page in-game nor
        // shows the mode panel.
        val games = listOf("/gs2c/html5Game.do?" to "Mahjong Wins", "/index.html?ot=" to "Mahjong Ways",
            "/index.html?closeable=" to "Mahjong Ways", "/gs2c/html5Game.do?" to "Other")
        for ((urlPart, title) in games) {
            // Each case gets a fresh activity, so no poller or widget state carries over.
            openPortal()
            finishPage("https://game.example${urlPart}name=$title")
            assertEquals(dimension(R.dimen.max_widget), widgetSize())
            // The first poll runs about a second after the page finishes: none by 990 ms, one by
            // 1010 ms.
            idle(990)
            assertNull(shadowOf(webView).lastEvaluatedJavascriptCallback)
            idle(20)
            val first = shadowOf(webView).lastEvaluatedJavascriptCallback
            // A false answer schedules the next poll 2000 ms later, which the new callback seen
            // after 2010 ms proves.
            first.onReceiveValue("false")
            idle(2010)
            assertNotSame(first, shadowOf(webView).lastEvaluatedJavascriptCallback)
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")

            // A true answer shrinks the widget to min_widget in every case, whether the title is a
            // game or not.
            assertEquals(dimension(R.dimen.min_widget), widgetSize())
            val inGame = title != "Other"
            assertEquals(inGame, activity.inGamePage)
            assertEquals(if (inGame) View.VISIBLE else View.GONE, visibility(R.id.contentWidgetMode))
            // The first mode choice is selected when the panel is offered.
            if (inGame) assertEquals(R.id.widgetMode1, activity.findViewById<RadioGroup>(R.id.widgetModeRadioGroup).checkedRadioButtonId)
        }

        // Leaving the game URL stops the poller.
        finishPage("https://game.example/gs2c/html5Game.do?name=Mahjong Wins")
        idle(1010)
        val last = shadowOf(webView).lastEvaluatedJavascriptCallback
        last.onReceiveValue("false")
        webView.loadUrl(mainPage)
        // The false answer's repost still runs after 2000 ms, but the URL no longer holds the game
        // part. So no script is evaluated, and the callback seen stays the same over 4000 ms.
        idle(4000)
        assertSame(last, shadowOf(webView).lastEvaluatedJavascriptCallback)
        // Closing the screen stops a poller that is still waiting.
        finishPage("https://game.example/index.html?ot=name=Mahjong Ways")
        // The pending first poll, due about 1000 ms after this page finished, never evaluates once
        // the activity is destroyed.
        controller.pause().stop().destroy()
        idle(1010)
        assertSame(last, shadowOf(webView).lastEvaluatedJavascriptCallback)
    }

    @Test
    fun widgetTapsToggleItsPanelAndDragsMoveIt() {
        val button = activity.findViewById<View>(R.id.btnWidget)
        val content = activity.findViewById<View>(R.id.widgetContent)
        // Titles equal URLs here, so this title contains "Menuju lobby", which keeps the connected
        // panel hidden until another page finishes.
        finishPage("https://portal.example/Menuju lobby")
        assertEquals(View.GONE, visibility(R.id.contentWidgetConnected))
        finishPage(mainPage)
        assertEquals(View.VISIBLE, visibility(R.id.contentWidgetConnected))

        // A down and up at the same point counts as a tap and toggles the connected panel.
        touch(button, MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_UP to 5f)
        assertEquals(View.GONE, visibility(R.id.contentWidgetConnected))
        touch(button, MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_UP to 5f)
        assertEquals(View.VISIBLE, visibility(R.id.contentWidgetConnected))
        activity.inGamePage = true
        // On a game page, a tap opens the mode panel instead.
        touch(button, MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_UP to 5f)
        assertEquals(View.VISIBLE, visibility(R.id.contentWidgetMode))

        val startX = button.x
        // A drag of 60 px moves the button by the same amount and puts the panel's left edge at
        // the button's middle. The drag is not taken as a tap, so the mode panel stays open.
        touch(button, MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 80f)
        assertEquals(startX + 60f, button.x)
        assertEquals(button.x + button.width * 0.5f, content.x)
        assertEquals(View.VISIBLE, visibility(R.id.contentWidgetMode))
        // Dragging the panel moves the button too: 10 px more makes 70 px from the start.
        touch(content, MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 110f, MotionEvent.ACTION_UP to 110f)
        assertEquals(startX + 70f, button.x)

        // Once the connected panel has shown, the brand's pages play the music and others pause it.
        finishPage("https://game.example/other")
        // players.last() is the newest player, the one the screen holds now.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.last()).state)
        finishPage("https://venom123.example/")
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
    }

    @Test
    fun autoTapTapsThreeTimesASecondUntilStopped() {
        val taps = mutableListOf<Pair<Float, Float>>()
        // Records where each touch-down lands; returning true keeps the WebView from handling
        // these events.
        webView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) taps.add(event.x to event.y)
            true
        }
        val okModeBtn = activity.findViewById<View>(R.id.okModeBtn)
        val text = activity.findViewById<TextView>(R.id.okModeBtnText)
        // Robolectric's WebView takes no frame from layout, so it is sized by hand once each click's
        // layout has run.
        fun click(times: Int, word: String, background: Int) {
            // Each click toggles between start and stop, so three clicks from START end on STOP,
            // the same as one.
            repeat(times) { okModeBtn.performClick() }
            idle(10)
            webView.right = 320
            webView.bottom = 400
            assertEquals(word, text.text)
            assertEquals(background, shadowOf(text.background).createdFromResId)
        }
        click(1, "STOP", R.drawable.bg_btn_red)
        // No tap comes within the first 490 ms after starting.
        idle(480)
        assertEquals(0, taps.size)
        idle(30)
        // The first burst of three lands by 520 ms. With the 320 by 400 size, the taps are at x
        // 160, half the width, and at y 360, 350 and 340.
        assertEquals(listOf(160f to 360f, 160f to 350f, 160f to 340f), taps)
        // Another second brings exactly one more burst of three.
        idle(1000)
        assertEquals(6, taps.size)

        click(1, "START", R.drawable.bg_btn_green)
        // After stopping, no taps come in three seconds.
        idle(3000)
        assertEquals(6, taps.size)

        click(3, "STOP", R.drawable.bg_btn_red)
        // After the restart, 1510 ms gives two bursts, about 500 ms and 1500 ms in, for 12 taps in
        // all.
        idle(1510)
        assertEquals(12, taps.size)

        controller.pause().stop().destroy()
        // Destroying the activity ends the bursts as well.
        idle(2000)
        assertEquals(12, taps.size)
    }
}
