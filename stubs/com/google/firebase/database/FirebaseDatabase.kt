/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database),
 * which the registry does not serve and whose server can't be had here. Only the members that the
 * app calls: the values are kept for the process in one tree by path, and a single-value listener
 * is called back once, on the main thread.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    internal val root = mutableMapOf<String, Any>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    /**
     * Keys holding '.', '#', '$', '[' or ']' are accepted here, while the real client throws on
     * them.
     */
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    /**
     * Replaces the value at this path; null removes it.
     */
    @Suppress("UNCHECKED_CAST")
    fun setValue(value: Any?) = synchronized(database) {
        var node = database.root
        for (key in path.dropLast(1)) {
            node = node[key] as? MutableMap<String, Any> ?: mutableMapOf<String, Any>().also { node[key] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = value
    }

    /**
     * Calls the listener back once, on the main thread, with the value stored here then.
     */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post { listener.onDataChange(DataSnapshot(read())) }
    }

    private fun read(): Any? = synchronized(database) {
        var node: Any? = database.root
        for (key in path) node = (node as? Map<*, *>)?.get(key)
        copy(node)
    }

    private fun copy(node: Any?): Any? =
        if (node is Map<*, *>) node.mapValues { copy(it.value) } else node
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

class DataSnapshot internal constructor(private val value: Any?) {
    /**
     * A node with children reads as a Map of them; a missing node reads as null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = value as T?
}

class DatabaseError(val message: String)
