// STAND-IN for firebase-auth's `Firebase.auth` extension (see FirebaseAuth.kt beside it).
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
