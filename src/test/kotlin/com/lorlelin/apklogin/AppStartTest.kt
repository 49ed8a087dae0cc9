package com.lorlelin.apklogin

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps the debugging flag that the app gives WebView, which Robolectric's own shadow drops. */
@Implements(WebView::class)
class DebuggingFlagWebViewShadow : ShadowWebView() {
    companion object {
        /**
         * Stays null until the app calls the method, so the !! below fails the test instead of
         * passing it. It is never reset between tests.
         */
        var debugging: Boolean? = null

        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun keepDebugging(enabled: Boolean) {
            debugging = enabled
        }
    }
}

/**
 * Starts the app as Android does: the launcher activity is taken from the manifest and launched
 * after App.onCreate has run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DebuggingFlagWebViewShadow::class])
class AppStartTest {
    @Test
    fun launcherActivityShowsTheStartButton() {
        val app = RuntimeEnvironment.getApplication()
        // This is null, and the test fails here, if the manifest declares no launcher activity for
        // the package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // Runs what App.onCreate and the activity posted to the main thread before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("com.lorlelin.apklogin.activity.HomeActivity", launcher.name)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startBtn).visibility)
        assertTrue(activity.findViewById<View>(R.id.startBtn).isShown)
        // The build is not debuggable, so its WebViews can't be inspected remotely.
        assertFalse(DebuggingFlagWebViewShadow.debugging!!)
    }
}
