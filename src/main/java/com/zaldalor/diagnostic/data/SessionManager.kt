/*
 * Keeps the signed-in session in memory and in a KeyValueStore under the keys token and email.
 */
package com.zaldalor.diagnostic.data

class Session(val token: String, val email: String)

/** Holds the signed-in session and keeps it in the session store. */
object SessionManager {
    private var store: KeyValueStore? = null
    var session: Session? = null
        private set

    /** Uses [store] from now on and loads the session saved in it, if any. */
    fun load(store: KeyValueStore) {
        this.store = store
        // A session exists only when a token is stored; a missing email becomes an empty string.
        session = store.get("token")?.let { Session(it, store.get("email").orEmpty()) }
    }

    fun save(session: Session) {
        this.session = session
        // Before load, store is null, so save changes only the in-memory session.
        store?.put("token", session.token)
        store?.put("email", session.email)
    }

    fun clear() {
        session = null
        store?.clear()
    }
}
