/*
 * Checks the two database writes the app makes. Opening the home screen adds one to a per-app user
 * count only while the preference firstOpenApp1 is unset, and logToFirebase stores each message
 * under a fresh child key. read() adds a single-value listener and idles the main looper because
 * the answer is posted there; it returns "unread" if no answer came. The database is one instance
 * for the whole process, so each test first clears the nodes it checks.
 */
package com.lorlelin.apklogin.utils

import android.content.Context
import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.lorlelin.apklogin.BuildConfig
import com.lorlelin.apklogin.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseUtilsTest {
    private val database = FirebaseDatabase.getInstance().reference

    private fun read(reference: DatabaseReference): Any? {
        var value: Any? = "unread"
        reference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.getValue(Any::class.java)
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        return value
    }

    private fun openApp() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun onlyTheFirstOpenCountsAUserUntilPreferencesAreCleared() {
        val app = RuntimeEnvironment.getApplication()
        // Database keys can't contain dots, so the app id's dots become dashes in the node name.
        val count = database.child(BuildConfig.APPLICATION_ID.replace(".", "-")).child("Count Users")
        count.setValue(null)

        openApp()
        assertEquals(1L, read(count))
        assertEquals("true", loadDataStringFromSharedPreferences(app, "firstOpenApp1"))
        openApp()
        assertEquals(1L, read(count))

        // Clearing the same preferences file forgets the first-open flag, so the next open counts
        // again and the total reaches 2.
        app.getSharedPreferences("apklogin", Context.MODE_PRIVATE).edit().clear().commit()
        openApp()
        assertEquals(2L, read(count))
    }

    @Test
    fun eachLoggedMessageGetsItsOwnKey() {
        database.child("logcat").setValue(null)
        logToFirebase("first")
        logToFirebase("second")

        // Read back as a map from generated key to message; two entries holding both texts show
        // that neither message overwrote the other.
        val logcat = read(database.child("logcat")) as Map<*, *>
        assertEquals(setOf("first", "second"), logcat.values.toSet())
        assertEquals(2, logcat.size)
    }
}
