// Stand-in for Firebase Crashlytics, which no registry serves: reports go to the Android log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.e("FirebaseCrashlytics", "recorded", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()
        @JvmStatic fun getInstance() = instance
    }
}
