package com.lorlelin.apklogin.activity

import android.os.Handler
import android.webkit.WebView
import com.lorlelin.apklogin.R

/**
 * Polls a game page the way MainActivity's PT poller does: while the WebView's URL contains
 * urlPart, the script tells whether the game's loading screen is gone. Polling stops without
 * calling back once the URL no longer matches, so the callback only ever gets true.
 */
open class LoopCheckLoadingRunnable(
    private val activity: MainActivity,
    private val urlPart: String,
    private val handler: Handler,
    private val script: String,
    private val callback: (Boolean) -> Unit
) : Runnable {
    override fun run() {
        // A null URL fails this check like a non-matching one, so polling ends without a callback.
        if (activity.findViewById<WebView>(R.id.webView).url?.contains(urlPart) == true) {
            activity.findViewById<WebView>(R.id.webView).evaluateJavascript(script) {
                // The result comes back as a JSON string, so only "true" passes toBoolean; any
                // other answer, a failed script's included, polls again 2000 ms later.
                if (it.toBoolean()) {
                    callback.invoke(true)
                } else {
                    // Reposting this same instance means removeCallbacks(this) on the handler
                    // drops the pending poll.
                    handler.postDelayed(this, 2000)
                }
            }
        }
    }
}

/**
 * Both scripts read only the inline display style, so a loader hidden by a CSS class alone keeps
 * the polling going.
 */
class LoopCheckPragmaticLoadingRunnable(activity: MainActivity, callback: (Boolean) -> Unit) :
    LoopCheckLoadingRunnable(
        activity,
        activity.pragmaticPlayUrl,
        activity.handlerPragmaticLoadingLooper,
        "(function() { return document.getElementById(\"wheelofpatience\").style.display == \"none\"; })();",
        callback
    )

class LoopCheckPgSoftLoadingRunnable(activity: MainActivity, callback: (Boolean) -> Unit) :
    LoopCheckLoadingRunnable(
        activity,
        activity.pgSoftUrl,
        activity.handlerPgSoftLoadingLooper,
        "(function() { return document.getElementById(\"loading\").style.display == \"none\"; })();",
        callback
    )
