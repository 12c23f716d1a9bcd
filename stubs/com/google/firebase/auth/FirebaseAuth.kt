// STAND-IN for Firebase Auth (firebase-auth is not served here): no Google servers. Any non-empty
// e-mail and password sign in; the listeners are told, and the user's ID tokens come through the
// real play-services Task. Only the members the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email.isBlank() || password.isEmpty())
            return Tasks.forException(IllegalArgumentException("e-mail and password must not be empty"))
        currentUser = FirebaseUser()
        listeners.forEach { it.onAuthStateChanged(this) }
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** What a sign-in answers; the app only waits for it. */
class AuthResult

class FirebaseUser internal constructor() {

    private var token = UUID.randomUUID().toString()

    /** The current ID token; [forceRefresh] mints a new one first. */
    @Synchronized
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (forceRefresh) token = UUID.randomUUID().toString()
        return Tasks.forResult(GetTokenResult(token))
    }
}

class GetTokenResult internal constructor(val token: String?)
