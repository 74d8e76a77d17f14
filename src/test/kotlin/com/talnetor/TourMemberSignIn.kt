package com.talnetor

import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertNull

/** Creates a signed-in member with a saved player profile through the app's repository; returns the uid. */
fun signInTourMember(email: String, name: String): String {
    val repository = BilliardHutchCloudRepository()
    var error: String? = "not called"
    repository.createAccount(email, "cue-sport-2026") { error = it }
    assertNull(error)
    repository.saveMyPlayerProfile(CloudPlayerProfileInput(name, "Austin", "TX", "US")) { error = it }
    assertNull(error)
    return FirebaseAuth.getInstance().currentUser!!.uid
}
