// Stand-in for the build's generated BuildConfig: a release build, so purchase checks stay in force.
package com.talnetor

object BuildConfig {
    const val DEBUG = false
}
