/*
 * Writes log messages under the database's "logcat" node and keeps a per-package user counter,
 * both through the default FirebaseDatabase instance; the counter is read once and then written
 * back one higher.
 */
package com.lorlelin.apklogin.utils

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Date

fun logToFirebase(message: String) {
    val timestamp = Date().toString()
    // The random number keeps keys distinct when two messages share the same second-resolution
    // timestamp.
    val uniqueId = (Math.random() * Long.MAX_VALUE).toLong()
    val logcatReference = FirebaseDatabase.getInstance().reference.child("logcat")
    logcatReference.child("$timestamp $uniqueId").setValue(message)
}

fun countUsers() {
    val packageName = "com.scatterhunter.venom123"
    // Database keys may not contain '.', so the package name is stored with '-' instead
    val countUsersReference = FirebaseDatabase.getInstance().reference
        .child(packageName.replace(".", "-"))
        .child("Count Users")

    countUsersReference.addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // A missing node yields null, so the first call writes 1.
            val currentCount = snapshot.getValue(Long::class.java) ?: 0L
            countUsersReference.setValue(currentCount + 1)
        }

        override fun onCancelled(error: DatabaseError) {
            Log.i("CHECK", "onCancelled : ${error.message}")
        }
    })
}
