/*
 * Wraps one full-screen WebView that opens a fixed start page, and lays a reload bar, a draggable
 * floating button with two panels, background music and a timed tapping loop over it. Each
 * finished page goes through MyWebViewClient.onPageFinished, which records the URL and matches it
 * against three URL fragments. On a match it starts a poller that waits for the page's loading
 * screen to clear, then shrinks the button and, for listed titles, opens the mode panel. The loop,
 * pollers and panels share flags such as isAutoClicking, inGamePage and isWidgetConnectedShowed.
 * Every timer posts to the main looper, so all view access stays on the UI thread.
 */
package com.lorlelin.apklogin.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.lorlelin.apklogin.R
import com.lorlelin.apklogin.ui.RussoOneRegularTextView

class MainActivity : AppCompatActivity() {


    /**
     * Fixed start page assigned in onCreate; Home always loads it, and Reload falls back to it
     * until some page has finished.
     */
    private var mainPageUrl: String? = null
    /**
     * Last non-empty URL reported by onPageFinished; stays null until the first page finishes.
     */
    private var currentPageUrl: String? = null
    private var mediaPlayer: MediaPlayer? = null
    private var inputMethodManager: InputMethodManager? = null

    /**
     * True only after a matched page's poller has reported it loaded and its title matched; the
     * floating button reads it to choose which panel to toggle.
     */
    internal var inGamePage = false
    internal var isAutoClicking = false
    /**
     * While true, each loop tick skips its taps but keeps rescheduling itself, so clearing it
     * resumes tapping without a restart.
     */
    internal var isAutoClickingPause = false
    /**
     * Pending tap-loop runnable on handlerLooper, kept so the next toggle can remove it before
     * posting a new one.
     */
    private var runnable: Runnable? = null
    /**
     * One runnable per poller, so starting a new check removes the previous pending one from its
     * own handler.
     */
    private var runnablePgSoftLoading: Runnable? = null
    private var runnablePragmaticLoading: Runnable? = null
    private var runnablePTLoading: Runnable? = null
    private var pageReady = false
    /**
     * Set when a page title paused the music, so onResume does not restart it.
     */
    private var musicPausedByPage = false
    /**
     * Becomes true the first time the connected panel is shown and stays true; hiding the panel
     * does not clear it.
     */
    private var isWidgetConnectedShowed = false
    /**
     * Touch-down point inside the button and the summed movement since then, used to tell a tap
     * from a drag.
     */
    private var startPointWidgetX = 0.0f
    private var startPointWidgetY = 0.0f
    private var distanceMoveWidgetX = 0.0f
    private var distanceMoveWidgetY = 0.0f

    /**
     * A finished URL containing one of these fragments starts the matching poller.
     */
    internal var pgSoftUrl: String = ""
    internal var pragmaticPlayUrl: String = ""
    internal var ptUrl: String = ""

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // getSystemService
        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        // WEBVIEW
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // Link handling and page callbacks all go through MyWebViewClient.
        findViewById<WebView>(R.id.webView).webViewClient = MyWebViewClient()
        findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        val webSettings = findViewById<WebView>(R.id.webView).settings
        webSettings.setDomStorageEnabled(true)
        webSettings.databaseEnabled = true
        findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // WEBVIEW STARTING PAGE
        findViewById<ConstraintLayout>(R.id.startingLayout).visibility = View.VISIBLE

        // RELOAD BUTTON
        findViewById<Button>(R.id.btnReload).setOnClickListener {
            // Forces a trailing slash on the last URL, e.g. ".../lobby" becomes ".../lobby/". A URL
            // with a query or fragment is kept as it is, and before any page has finished the main
            // page is loaded.
            val url = currentPageUrl ?: mainPageUrl.orEmpty()
            findViewById<WebView>(R.id.webView).loadUrl(if (url.endsWith("/") || '?' in url || '#' in url) url else "$url/")
        }

        // HOME BUTTON
        findViewById<Button>(R.id.btnHome).setOnClickListener {
            findViewById<WebView>(R.id.webView).loadUrl(mainPageUrl.orEmpty())
        }

        // AUTO CLICK OK MODE BUTTON
        findViewById<LinearLayout>(R.id.okModeBtn).setOnClickListener {
            // A toggle flips the state and clears the pause flag, so a fresh start taps on its
            // first tick.
            isAutoClicking = !isAutoClicking
            isAutoClickingPause = false
            if (isAutoClicking) {
                findViewById<RussoOneRegularTextView>(R.id.okModeBtnText).text = "STOP"
                findViewById<RussoOneRegularTextView>(R.id.okModeBtnText).setBackgroundResource(R.drawable.bg_btn_red)
            } else {
                findViewById<RussoOneRegularTextView>(R.id.okModeBtnText).text = "START"
                findViewById<RussoOneRegularTextView>(R.id.okModeBtnText).setBackgroundResource(R.drawable.bg_btn_green)
            }
            // Starts or cancels the tap loop to match the new state.
            simulateSpaceButtonKeyDown(isAutoClicking)
        }

        // The fragments are assigned before the first loadUrl, so onPageFinished for the first
        // page already compares against them.
        mainPageUrl = "https://portal.example/account/register/100000000"
        pgSoftUrl = "/index.html?ot="
        pragmaticPlayUrl = "/gs2c/html5Game.do?"
        ptUrl = "/index.html?closeable="
        findViewById<WebView>(R.id.webView).loadUrl(mainPageUrl.orEmpty())

        // Button Widget
        Handler(Looper.getMainLooper()).postDelayed({ resetWidgetWaitingPosition() }, 1000)
        // Both listeners first place their views at the saved coordinates.
        handleDraggableWidgetBtn()
        handleDraggableWidgetWaiting()

        // setBackgroundGif
        Glide.with(this).asGif().load(R.drawable.bg_image).placeholder(R.drawable.bg_image).into(findViewById<ImageView>(R.id.backgroundImage))
        Glide.with(this).asGif().load(R.drawable.brand_logo_gif).placeholder(R.drawable.brand_logo_image).into(findViewById<ImageView>(R.id.brandLogo))
        // ImageButton extends ImageView, so Glide can load the GIF into it.
        Glide.with(this).asGif().load(R.drawable.widget_icon).placeholder(R.drawable.widget_icon).into(findViewById<ImageButton>(R.id.btnWidget))

        // mediaplayer
        mediaPlayer = MediaPlayer.create(this, R.raw.backsound)
        // Resumes the track at the millisecond offset passed in the "duration" extra, or at 0 when
        // the extra is absent.
        mediaPlayer?.seekTo(intent.getIntExtra("duration", 0))
        mediaPlayer?.start()
    }

    override fun onResume() {
        super.onResume()
        // Restarts music paused by onPause, unless a page title paused it.
        if (!musicPausedByPage) mediaPlayer?.start()
    }

    /**
     * Removes any pending tick, then, if active, posts one after 500 ms. Each tick taps three
     * points down the horizontal center and reposts itself every 1000 ms while isAutoClicking
     * holds. On a 1080×2000 WebView the taps land at (540,1800), (540,1750) and (540,1700). Once
     * isAutoClicking is false a tick does not repost, so the loop ends.
     */
    private fun simulateSpaceButtonKeyDown(active: Boolean) {
        if (runnable != null) {
            handlerLooper.removeCallbacks(runnable!!)
            runnable = null
        }
        if (active) {
            runnable = object : Runnable {
                override fun run() {
                    // `active` is captured when the runnable is built, which happens only in the
                    // active branch, so stopping relies on isAutoClicking and removeCallbacks.
                    if (active) {
                        if (isAutoClicking) {
                            if (!isAutoClickingPause) {
                                simulateClickAfterDelay(
                                    findViewById<WebView>(R.id.webView).width / 2.0f,
                                    findViewById<WebView>(R.id.webView).height * 0.9f
                                )
                                simulateClickAfterDelay(
                                    findViewById<WebView>(R.id.webView).width / 2.0f,
                                    findViewById<WebView>(R.id.webView).height * 0.875f
                                )
                                simulateClickAfterDelay(
                                    findViewById<WebView>(R.id.webView).width / 2.0f,
                                    findViewById<WebView>(R.id.webView).height * 0.85f
                                )
                            }
                            // The repost sits outside the pause check, so a paused loop keeps
                            // ticking.
                            handlerLooper.postDelayed(this, 1000)
                        }
                    }
                }
            }
            handlerLooper.postDelayed(runnable!!, 500)
        }
    }

    /**
     * All four handlers use the main looper; onDestroy clears each of them.
     */
    internal val handlerLooper = Handler(Looper.getMainLooper())
    internal val handlerPgSoftLoadingLooper = Handler(Looper.getMainLooper())
    internal val handlerPragmaticLoadingLooper = Handler(Looper.getMainLooper())
    internal val handlerPTLoadingLooper = Handler(Looper.getMainLooper())

    /**
     * Taps go through the activity's dispatchTouchEvent, so x and y are taken as window
     * coordinates and reach whichever view lies there, including the floating widget. The pause
     * flag is checked again because the tap runs after the tick that queued it.
     */
    internal fun simulateClickAfterDelay(x: Float, y: Float) {
        runOnUiThread {
            if (!isAutoClickingPause) {
                dispatchTouchEvent(createMotionEvent(MotionEvent.ACTION_DOWN, x, y))
                dispatchTouchEvent(createMotionEvent(MotionEvent.ACTION_UP, x, y))
            }
        }
    }

    /**
     * Down time and event time are both the current uptime, and the meta state is 0.
     */
    private fun createMotionEvent(action: Int, x: Float, y: Float): MotionEvent {
        return MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            action,
            x,
            y,
            0
        )
    }

    /**
     * Navigates back in the WebView if it can, and otherwise takes the default back action. In
     * both cases it then stops the tap loop, restores the START button, enlarges the widget and
     * hides both panels. The waiting content is re-anchored after 500 ms.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
        isAutoClicking = false
        findViewById<RussoOneRegularTextView>(R.id.okModeBtnText).text = "START"
        findViewById<RussoOneRegularTextView>(R.id.okModeBtnText).setBackgroundResource(R.drawable.bg_btn_green)
        simulateSpaceButtonKeyDown(false)
        handleWidgetSize(true)

        // Button Widget
        hideWidgetMode()
        hideWidgetConnected()
        Handler(Looper.getMainLooper()).postDelayed({ resetWidgetWaitingPosition() }, 500)
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        mediaPlayer = null
        // The auto-tap loop and the game pollers repost themselves, so they go with the screen.
        for (handler in listOf(handlerLooper, handlerPgSoftLoadingLooper, handlerPragmaticLoadingLooper, handlerPTLoadingLooper)) {
            handler.removeCallbacksAndMessages(null)
        }
    }


    override fun onPause() {
        super.onPause()
        mediaPlayer?.pause()
    }

    /**
     * Keeps http and https navigation inside the WebView, hands other schemes to other apps, and
     * drives the widget, poller and music state from page events.
     */
    inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // A null request becomes the text "null", which has neither web scheme and so takes
            // the intent branch.
            val url = request?.url.toString()
            // Web links load in this WebView and report as handled. Other schemes open through
            // ACTION_VIEW; if no app handles the scheme, false lets the WebView handle it.
            return if (url.startsWith("http://") || url.startsWith("https://")) {
                view?.loadUrl(url)
                true
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Hides a reload bar left by an earlier error.
            findViewById<LinearLayout>(R.id.reloadLayout).visibility = View.GONE
            pageReady = false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Only non-empty URLs replace the one Reload uses.
            if (!url.isNullOrEmpty()) currentPageUrl = url

            // Every finish first resets to the non-game state with a full-size button; a poller
            // shrinks it later.
            pageReady = true
            inGamePage = false
            handleWidgetSize(true)
            // Fragments are tried in this order, and a URL containing several takes the first
            // match; for example ".../gs2c/html5Game.do?x=1" takes the first branch.
            if (url != null && url.contains(pragmaticPlayUrl)) { // game pragmatic
                loopCheckPragmaticLoading { 
                    if (it) {
                        handleWidgetSize(false)
                        // The title is read when the poller reports, not when the page finished.
                        val inGame = (view?.title?.contains("Mahjong Wins") == true || view?.title?.contains("Mahyong Menang") == true)
                        if (inGame) {
                            inGamePage = true
                            showWidgetMode()
                        }
                    }
                }
            } else if (url != null && url.contains(pgSoftUrl)) { // game pgsoft
                loopCheckPgSoftLoading { 
                    if (it) {
                        handleWidgetSize(false)
                        val inGame = (view?.title?.contains("Mahjong Ways") == true || view?.title?.contains("Cara Mahyong") == true)
                        if (inGame) {
                            inGamePage = true
                            showWidgetMode()
                        }
                    }
                }
            } else if (url != null && url.contains(ptUrl)) { // game pt
                loopCheckPTLoading {
                    if (it) {
                        handleWidgetSize(false)
                        val inGame = (view?.title?.contains("Mahjong Ways") == true || view?.title?.contains("Cara Mahyong") == true)
                        if (inGame) {
                            inGamePage = true
                            showWidgetMode()
                        }
                    }
                }
            } else { // ke luar game (menu kemenangannya di hide)
                inGamePage = false
            }

            // Button Widget -> mengelola musik
            if (view?.title?.isNotEmpty() == true && isWidgetConnectedShowed) {
                if (view.title?.lowercase()?.contains("venom123") == true) {
                    mediaPlayer?.start()
                    musicPausedByPage = false
                } else {
                    mediaPlayer?.pause()
                    // onResume leaves the music paused when a page paused it.
                    musicPausedByPage = true
                }
            }
            // The connected panel opens on its own for the first page whose title is non-empty and
            // lacks "Menuju ". With a null view the comparison with false fails, so nothing opens.
            if (!isWidgetConnectedShowed) {
                if (view?.title?.contains("Menuju ") == false && view.title?.isNotEmpty() == true) {
                    showWidgetConnected()
                }
            }
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            // Removes the starting screen once the first content is visible.
            findViewById<ConstraintLayout>(R.id.startingLayout).visibility = View.GONE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // WebResourceError exists only from API 23. The reload bar appears only for a
            // cache-miss error, and this callback can also fire for a failed subresource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (error?.description?.contains("net::ERR_CACHE_MISS") == true) {
                    findViewById<LinearLayout>(R.id.reloadLayout).visibility = View.VISIBLE
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i("CHECK", "onReceivedError : " + error?.description)
            }
        }
    }

    /**
     *【WIDGET】
     */
    // Button Widget
    private var currentBtnWidgetPosX = 10F
    private var currentBtnWidgetPosY = 10F
    private var currentWidgetWaitingPosX = 0F
    private var currentWidgetWaitingPosY = 0F

    @SuppressLint("ClickableViewAccessibility")
    private fun handleDraggableWidgetBtn() {
        findViewById<ImageButton>(R.id.btnWidget).x = currentBtnWidgetPosX
        findViewById<ImageButton>(R.id.btnWidget).y = currentBtnWidgetPosY
        findViewById<ImageButton>(R.id.btnWidget).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    currentBtnWidgetPosX = event.rawX - v.x
                    currentBtnWidgetPosY = event.rawY - v.y
                    // initial point
                    startPointWidgetX = event.x
                    startPointWidgetY = event.y
                    // reset distance-traveled value
                    distanceMoveWidgetX = 0.0f 
                    distanceMoveWidgetY = 0.0f
                }

                MotionEvent.ACTION_UP -> {
                    currentBtnWidgetPosX = v.x
                    currentBtnWidgetPosY = v.y
                    // A touch counts as a tap only when the summed movement is exactly zero. That
                    // happens with no MOVE events, or when each move reports the down point.
                    if (distanceMoveWidgetX == 0.0f && distanceMoveWidgetY == 0.0f) {
                        // show/hide -> widget mode / widget connected
                        if (inGamePage) {
                            if (findViewById<LinearLayout>(R.id.contentWidgetMode).visibility == View.GONE) {
                                showWidgetMode()
                            } else hideWidgetMode()
                        } else {
                            if (findViewById<LinearLayout>(R.id.contentWidgetConnected).visibility == View.GONE) {
                                showWidgetConnected()
                            } else hideWidgetConnected()
                        }
                    }
                    // widget waiting follows widget button
                    resetWidgetWaitingPosition()
                }

                MotionEvent.ACTION_MOVE -> {
                    // button widget
                    v.x = event.rawX - currentBtnWidgetPosX
                    v.y = event.rawY - currentBtnWidgetPosY
                    // tracked distance-traveled
                    distanceMoveWidgetX += event.x - startPointWidgetX
                    distanceMoveWidgetY += event.y - startPointWidgetY
                    // widget waiting follows widget button
                    findViewById<ConstraintLayout>(R.id.widgetContent).x = v.x + (findViewById<ImageButton>(R.id.btnWidget).width * 0.5F)
                    findViewById<ConstraintLayout>(R.id.widgetContent).y = v.y + (findViewById<ImageButton>(R.id.btnWidget).height * 0.3F)
                }
            }
            true
        }
    }

    /**
     * Mirrors the button drag for the waiting content and moves the button by the inverse offset,
     * so the pair stays together. Its saved coordinates are shared with
     * resetWidgetWaitingPosition, which overwrites them. Release here toggles nothing.
     */
    private fun handleDraggableWidgetWaiting() {
        // widget waiting
        findViewById<ConstraintLayout>(R.id.widgetContent).x = currentWidgetWaitingPosX
        findViewById<ConstraintLayout>(R.id.widgetContent).y = currentWidgetWaitingPosY
        findViewById<ConstraintLayout>(R.id.widgetContent).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    currentWidgetWaitingPosX = event.rawX - v.x
                    currentWidgetWaitingPosY = event.rawY - v.y
                }

                MotionEvent.ACTION_UP -> {
                    currentWidgetWaitingPosX = v.x
                    currentWidgetWaitingPosY = v.y
                }

                MotionEvent.ACTION_MOVE -> {
                    // widget waiting
                    v.x = event.rawX - currentWidgetWaitingPosX
                    v.y = event.rawY - currentWidgetWaitingPosY
                    // button widget follows widget waiting
                    findViewById<ImageButton>(R.id.btnWidget).x = v.x - (findViewById<ImageButton>(R.id.btnWidget).width * 0.5F)
                    findViewById<ImageButton>(R.id.btnWidget).y = v.y - (findViewById<ImageButton>(R.id.btnWidget).height * 0.3F)
                }
            }
            true
        }
    }

    /**
     * Re-anchors the waiting content to the button's current position and size, and stores that
     * spot as its saved position for the next drag.
     */
    private fun resetWidgetWaitingPosition() {
        findViewById<ConstraintLayout>(R.id.widgetContent).x = findViewById<ImageButton>(R.id.btnWidget).x + (findViewById<ImageButton>(R.id.btnWidget).width * 0.5F)
        findViewById<ConstraintLayout>(R.id.widgetContent).y = findViewById<ImageButton>(R.id.btnWidget).y + (findViewById<ImageButton>(R.id.btnWidget).height * 0.3F)
        currentWidgetWaitingPosX = findViewById<ConstraintLayout>(R.id.widgetContent).x
        currentWidgetWaitingPosY = findViewById<ConstraintLayout>(R.id.widgetContent).y
    }

    /**
     * Shows the mode panel and hides the connected one. The first radio option is selected only
     * when none is checked, so an earlier choice is kept.
     */
    internal fun showWidgetMode() {
        findViewById<LinearLayout>(R.id.contentWidgetMode).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.contentWidgetConnected).visibility = View.GONE
        // seleksi defaultnya pertama
        if (findViewById<RadioGroup>(R.id.widgetModeRadioGroup).checkedRadioButtonId == View.NO_ID) {
            findViewById<RadioGroup>(R.id.widgetModeRadioGroup).check(R.id.widgetMode1)
        }
    }

    private fun hideWidgetMode() {
        findViewById<LinearLayout>(R.id.contentWidgetMode).visibility = View.GONE
    }

    private fun showWidgetConnected() {
        // The flag is set before the panel shows; onPageFinished reads it to gate music control
        // and the automatic opening.
        isWidgetConnectedShowed = true
        findViewById<LinearLayout>(R.id.contentWidgetConnected).visibility = View.VISIBLE
    }

    private fun hideWidgetConnected() {
        findViewById<LinearLayout>(R.id.contentWidgetConnected).visibility = View.GONE
    }

    /**
     * Sets the button to a square of the max or min dimension; setLayoutParams requests a new
     * layout with that size.
     */
    internal fun handleWidgetSize(max: Boolean) {
        val widgetBtnParams = findViewById<ImageButton>(R.id.btnWidget).layoutParams
        if (max) {
            widgetBtnParams.width = resources.getDimensionPixelSize(R.dimen.max_widget)
            widgetBtnParams.height = resources.getDimensionPixelSize(R.dimen.max_widget)
        } else {
            widgetBtnParams.width = resources.getDimensionPixelSize(R.dimen.min_widget)
            widgetBtnParams.height = resources.getDimensionPixelSize(R.dimen.min_widget)
        }
        findViewById<ImageButton>(R.id.btnWidget).setLayoutParams(widgetBtnParams)
    }

    /**
     * Removes any pending check and builds a LoopCheckPgSoftLoadingRunnable with this activity and
     * the callback. The first run comes after 1000 ms, so quick page changes leave only the latest
     * check pending.
     */
    private fun loopCheckPgSoftLoading(callback: ((Boolean) -> Unit)) {
        if (runnablePgSoftLoading != null) {
            handlerPgSoftLoadingLooper.removeCallbacks(runnablePgSoftLoading!!)
        }
        runnablePgSoftLoading = LoopCheckPgSoftLoadingRunnable(this, callback)
        handlerPgSoftLoadingLooper.postDelayed(runnablePgSoftLoading!!, 1000)
    }
    private fun loopCheckPragmaticLoading(callback: ((Boolean) -> Unit)) {
        if (runnablePragmaticLoading != null) {
            handlerPragmaticLoadingLooper.removeCallbacks(runnablePragmaticLoading!!)
        }
        runnablePragmaticLoading = LoopCheckPragmaticLoadingRunnable(this, callback)
        handlerPragmaticLoadingLooper.postDelayed(runnablePragmaticLoading!!, 1000)
    }
    /**
     * Each run works only while the WebView URL still contains ptUrl. It asks the page whether the
     * element with id "splash" has display none, and on the text true it calls back once. Any
     * other result retries after 2000 ms. If the URL no longer matches, the run stops without
     * rescheduling.
     */
    private fun loopCheckPTLoading(callback: ((Boolean) -> Unit)) {
        if (runnablePTLoading != null) {
            handlerPTLoadingLooper.removeCallbacks(runnablePTLoading!!)
        }
        runnablePTLoading = object : Runnable {
            override fun run() {
                if (findViewById<WebView>(R.id.webView).url?.contains(ptUrl) == true) {
                    findViewById<WebView>(R.id.webView).evaluateJavascript("(function() { return document.getElementById(\"splash\").style.display == \"none\"; })();") {
                        if (it.toBoolean()) {
                            callback.invoke(true)
                        } else {
                            // `this` is the runnable object, not the lambda, so the same runnable
                            // stored in runnablePTLoading is reposted and stays cancellable.
                            handlerPTLoadingLooper.postDelayed(this, 2000)
                        }
                    }
                }
            }
        }
        handlerPTLoadingLooper.postDelayed(runnablePTLoading!!, 1000)
    }
}
