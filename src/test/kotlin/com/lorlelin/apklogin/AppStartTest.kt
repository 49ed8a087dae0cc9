package com.lorlelin.apklogin

import android.app.Activity
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does: the launcher activity is taken from the manifest and launched
 * after App.onCreate has run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherActivityShowsTheStartButton() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("com.lorlelin.apklogin.activity.HomeActivity", launcher.name)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startBtn).visibility)
        assertTrue(activity.findViewById<View>(R.id.startBtn).isShown)
    }
}
