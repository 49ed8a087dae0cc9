package com.lorlelin.apklogin

import android.app.Application
import android.content.pm.ApplicationInfo
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.onesignal.OneSignal

class App: Application() {

    override fun onCreate() {
        super.onCreate()
        // Lets every WebView in this process be inspected through remote debugging, in debuggable
        // builds only.
        initWebContentDebugMode()
        FirebaseApp.initializeApp(this)
        fun startMain() {

            // Enable verbose OneSignal logging to debug issues if needed.

            // OneSignal Initialization
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
            // The context is given before the app id, and the permission prompt comes only after
            // both.
            OneSignal.initWithContext(this)
            OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")

            // promptForPushNotifications will show the native Android notification permission prompt.
            requestNotificationPermission()
        }
        startMain()
    }

    private fun requestNotificationPermission() {
        OneSignal.promptForPushNotifications()
    }

    private fun initWebContentDebugMode() {
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }

}
