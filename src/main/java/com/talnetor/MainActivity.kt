/*
 * Entry activity that renders the Compose root with the current microphone and camera permission
 * flags and any smart-table URL taken from the launch intent. Each permission result, and each new
 * intent carrying a parseable URI, calls showApp again to rebuild the content with fresh values.
 * onCreate also registers a Firebase auth listener that runs recovered-session cleanup at most
 * once, when the recovery policy allows it, and then unregisters itself. onDestroy removes that
 * listener if it never fired.
 */
package com.talnetor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.talnetor.ui.theme.TalneTorTheme
import com.google.firebase.auth.FirebaseAuth

class MainActivity : ComponentActivity() {
    /**
     * Registered as property initializers because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    private val microphonePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        showApp()
    }
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        showApp()
    }
    /**
     * Latest smart-table URL; a later intent without one keeps this value.
     */
    private var pendingSmartTableInput: String? = null
    private var recoveryAuthListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Set before cleanup runs, so later auth events cannot trigger it again.
     */
    private var recoveryCleanupAttempted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before showApp, which passes it on as initialSmartTableInput.
        pendingSmartTableInput = intent.smartTableInput()
        BilliardHutchAnalytics.initialize(this)
        BilliardHutchAnalytics.appSession()
        enableEdgeToEdge()
        showApp()
        armRecoveredLiveSessionCleanup()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent instead of the one that first launched the
        // activity.
        setIntent(intent)
        intent.smartTableInput()?.let { url ->
            pendingSmartTableInput = url
            showApp()
        }
    }

    override fun onDestroy() {
        // Drops the listener if cleanup never ran, so Firebase stops holding this destroyed
        // activity.
        recoveryAuthListener?.let { listener ->
            FirebaseAuth.getInstance().removeAuthStateListener(listener)
        }
        recoveryAuthListener = null
        super.onDestroy()
    }

    private fun armRecoveredLiveSessionCleanup() {
        // Streaming is checked again inside the listener, because a stream can start before any
        // auth event arrives.
        if (BilliardHutchStreamingSessionManager.isStreaming) return
        val auth = FirebaseAuth.getInstance()
        // Firebase calls this once on registration and again on each sign-in change.
        val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val signedIn = firebaseAuth.currentUser != null
            val streaming = BilliardHutchStreamingSessionManager.isStreaming
            if (!BilliardHutchLiveRecoveryPolicy.shouldAttemptCleanup(
                    alreadyAttempted = recoveryCleanupAttempted,
                    isStreamingInThisProcess = streaming,
                    hasSignedInUser = signedIn
                )
            ) {
                return@AuthStateListener
            }
            recoveryCleanupAttempted = true
            // Removed before the cleanup call, so that the call cannot re-enter this listener.
            recoveryAuthListener?.let(firebaseAuth::removeAuthStateListener)
            recoveryAuthListener = null
            // The completion callback is empty, so the cleanup result is ignored.
            BilliardHutchLiveSessionClient(firebaseAuth).endRecoveredSession { }
        }
        recoveryAuthListener = listener
        auth.addAuthStateListener(listener)
    }

    /**
     * Permissions are read when this is called, so the rebuilt UI reflects each grant or denial.
     */
    private fun showApp() {
        val microphonePermissionGranted = hasPermission(Manifest.permission.RECORD_AUDIO)
        val cameraPermissionGranted = hasPermission(Manifest.permission.CAMERA)

        setContent {
            TalneTorTheme {
                BilliardHutchAppRoot(
                    microphonePermissionGranted = microphonePermissionGranted,
                    cameraPermissionGranted = cameraPermissionGranted,
                    onRequestMicrophonePermission = { requestMicrophonePermission() },
                    onRequestCameraPermission = { requestCameraPermission() },
                    initialSmartTableInput = pendingSmartTableInput
                )
            }
        }
    }

    private fun Intent?.smartTableInput(): String? {
        // A null intent or one without data becomes an empty string, which the contract parses,
        // possibly to null.
        val rawLaunchUri = this?.dataString.orEmpty()
        return BilliardHutchSmartTableContract
            .parseLaunchUri(rawLaunchUri)
            ?.let(BilliardHutchSmartTableContract::buildUrl)
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestMicrophonePermission() {
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun requestCameraPermission() {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
