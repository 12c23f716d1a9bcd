/*
 * Attaches the signed-in Firebase user's ID token as a Bearer header to each outgoing request. It
 * waits briefly for a user when none is signed in yet. On a 401 it makes one retry with a
 * force-refreshed token. Token errors are swallowed, so the request goes out without a header
 * rather than failing.
 */
package ch.miralin.fleet.core

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Adds the Firebase ID token to every request and retries once with a
 * force-refreshed token when the server answers 401.
 */
class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val auth = Firebase.auth
        // With no current user, this blocks the calling thread for up to 10 seconds waiting for a
        // sign-in.
        val user = auth.currentUser ?: waitForUser(auth, 10_000)
        val token = user?.let {
            // Passing false lets Firebase return its cached token, and any failure becomes null.
            runCatching { Tasks.await(it.getIdToken(false)).token }.getOrNull()
        }
        val first = chain.proceed(chain.request().withAuth(token))

        var current = first
        // The retry happens at most once, and only when a user was found.
        if (first.code == 401 && user != null) {
            val fresh = runCatching {
                Tasks.await(user.getIdToken(true)).token
            }.getOrNull()
            // If the refresh failed or returned the same token, the original 401 is returned
            // unchanged.
            if (!fresh.isNullOrBlank() && fresh != token) {
                // The first response is closed before calling the chain again so its connection
                // and body are released.
                first.close()
                current = chain.proceed(chain.request().withAuth(fresh))
            }
        }
        return current
    }

    /**
     * A null or blank token leaves the request untouched, with no Authorization header.
     */
    private fun Request.withAuth(token: String?): Request =
        if (!token.isNullOrBlank())
            newBuilder().header("Authorization", "Bearer $token").build()
        else this

    /**
     * Waits up to [timeoutMs] for the AuthStateListener to report a signed-in
     * user, then falls back to auth.currentUser.
     */
    private fun waitForUser(auth: FirebaseAuth, timeoutMs: Long): FirebaseUser? {
        val latch = CountDownLatch(1)
        val ref = AtomicReference<FirebaseUser?>(null)
        val listener = FirebaseAuth.AuthStateListener { a ->
            val u = a.currentUser
            if (u != null) {
                // compareAndSet keeps only the first non-null user reported, ignoring later
                // callbacks.
                ref.compareAndSet(null, u)
                latch.countDown()
            }
        }
        auth.addAuthStateListener(listener)
        try {
            // The await result is ignored, so a timeout simply falls through to the fallback
            // below.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            auth.removeAuthStateListener(listener)
        }
        // After a timeout this still returns a user who signed in without triggering the listener,
        // otherwise null.
        return ref.get() ?: auth.currentUser
    }
}
