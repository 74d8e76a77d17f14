/*
 * Tests the stream studio's profile settings and the profiles it saves to disk. setUp grants
 * camera and microphone, empties the profile DataStore and installs a paced fake microphone, so
 * every test starts with no profiles. The UI test saves two profiles through SETTINGS, one of them
 * while another write holds the store, then goes live with the saved profile and stops. The second
 * test reads and writes the store directly to check encryption at rest, legacy plain values and
 * how the selection moves.
 */
package com.talnetor

import android.Manifest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StreamStudioTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Must match the key the profile store writes, since the tests read and plant raw values under
     * it.
     */
    private val profilesJson = stringPreferencesKey("profiles_json")

    @Before
    fun setUp() {
        resetCloud()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Clearing the store here removes profiles persisted by an earlier test.
        runBlocking { context.streamProfileDataStore.edit { it.clear() } }
        // A microphone that delivers silence at its real rate, as AudioRecord.read blocks on a device.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Integer milliseconds for the buffer at 44.1 kHz: 4410 shorts sleep 100 ms, while
                // fewer than 45 shorts sleep 0 ms.
                Thread.sleep(sizeInShorts * 1000L / 44_100)
                return sizeInShorts
            }
        })
    }

    /** SETTINGS keeps a custom RTMP and then a Facebook profile; the studio goes live to Facebook and stops. */
    @Test
    fun studioGoesLiveToSavedFacebookProfile() = runComposeUiTest {
        // Flipping this swaps the composed screen, so the studio button's callback is what moves
        // the test onto HomeScreen.
        var studioOpen by mutableStateOf(false)
        setAppContent {
            if (studioOpen) HomeScreen(true, true, {}, {})
            else ProfessionalDirectStreamScreen(true, true, {}, {}, onOpenAdvancedStudio = { studioOpen = true }, initialMatchLink = null)
        }
        onNodeWithText("ADVANCED STREAM STUDIO").performScrollTo().performClick()
        settle()
        onNodeWithText("MUSIC GUARD: SAFE TO STREAM").assertExists()
        onNodeWithText("SETTINGS").performScrollTo().performClick()
        settle()
        onNode(hasSetTextAction() and hasText("Profile name")).performTextInput("Club RTMP")
        onNode(hasSetTextAction() and hasText("Server URL")).performTextInput("rtmp://stream.example.com/live")
        onNode(hasSetTextAction() and hasText("Stream Key")).performTextInput("club-key")
        onNodeWithText("SAVE & USE").performClick()
        settle()
        onNodeWithText("SETTINGS").performScrollTo().performClick()
        settle()
        // Taken by index because more than one node carries this text; the first one starts the
        // new profile.
        onAllNodesWithText("New Streaming Profile")[0].performClick()
        settle()
        onNode(hasSetTextAction() and hasText("Facebook Server URL")).performTextInput("rtmp://live-api-s.facebook.com:443/rtmp/")
        onNode(hasSetTextAction() and hasText("Facebook Stream Key")).performTextInput("FB-123-key")
        settle()
        // The form shows this only once both Facebook fields are filled.
        onNodeWithText("✅ FACEBOOK READY").performScrollTo().assertExists()
        // A slow disk: another write holds the store while SAVE is tapped.
        val writing = CompletableDeferred<Unit>()
        val diskFree = CompletableDeferred<Unit>()
        CoroutineScope(Dispatchers.IO).launch { context.streamProfileDataStore.edit { writing.complete(Unit); diskFree.await() } }
        runBlocking { writing.await() }
        // DataStore runs edits one at a time, so this save queues behind the held write and the
        // button stays on screen while it waits.
        onNodeWithText("SAVE & USE FACEBOOK").performClick()
        settle()
        // Releasing the store lets the queued save finish, and waitUntil then waits for the save
        // button to leave the screen.
        diskFree.complete(Unit)
        waitUntil { onAllNodesWithText("SAVE & USE FACEBOOK").fetchSemanticsNodes().isEmpty() }
        // Both profiles survive in save order, so the queued write did not drop the earlier one.
        assertEquals(listOf("Club RTMP", "Facebook Live"), runBlocking { StreamProfileStore(context).getProfiles() }.map { it.name })
        onNodeWithText("Facebook Live").assertExists()
        onNodeWithText("LANDSCAPE").performScrollTo().performClick()
        onNodeWithText("GO LIVE").performScrollTo().performClick()
        settle()
        // The session manager is process-wide, so its flag is read directly rather than from the
        // screen.
        assertTrue(BilliardHutchStreamingSessionManager.isStreaming)
        onNode(hasText("STOP") and hasClickAction()).performScrollTo().performClick()
        settle()
        assertFalse(BilliardHutchStreamingSessionManager.isStreaming)
        onNodeWithText("OFFLINE").assertExists()
    }

    /** Keys are stored encrypted; an older plain value still reads; select and delete move the selection. */
    @Test
    fun profilesAreEncryptedAtRestAndReadLegacyValues() = runBlocking {
        val store = StreamProfileStore(context)
        // Plain JSON with the key in clear, planted under the raw key to act as a value stored
        // without encryption.
        val legacy = """[{"id":"old","name":"Old Twitch","platform":"TWITCH","serverUrl":"rtmp://live.twitch.tv/app","streamKey":"live_plain"}]"""
        context.streamProfileDataStore.edit { it[profilesJson] = legacy }
        assertEquals(listOf("live_plain"), store.getProfiles().map { it.streamKey })

        val youtube = StreamProfile("yt", "My YouTube", StreamPlatform.YOUTUBE_LIVE, "rtmp://a.rtmp.youtube.com/live2", "yt-secret")
        saveProfile(store, youtube)
        val stored = context.streamProfileDataStore.data.first()[profilesJson].orEmpty()
        // Saving rewrites the whole list under the v1 prefix, including the legacy entry.
        assertTrue(stored.startsWith("v1:"))
        // Neither key appears in clear, the legacy one included.
        assertFalse(stored.contains("yt-secret") || stored.contains("live_plain"))
        assertEquals(listOf("old", "yt"), store.getProfiles().map { it.id })
        // Saving a profile also selects it.
        assertEquals("yt", store.getSelectedProfile()?.id)

        selectProfile(store, store.getProfiles().first())
        // Saving again after selecting the old profile moves the selection back to the saved one,
        // now with its new key.
        saveProfile(store, youtube.copy(streamKey = "yt-new"))
        assertEquals("yt-new", store.getSelectedProfile()?.streamKey)
        deleteProfile(store, youtube, context, "yt")
        // Deleting the selected profile makes the remaining one the selection.
        assertEquals("old", store.getSelectedProfile()?.id)
        // A v1 value that does not decode to profiles gives an empty list instead of an error.
        assertEquals(emptyList<StreamProfile>(), store.decodeStoredProfiles("v1:AAAAAAAAAAAAAAAAAAAAAAAAAAAA"))
    }
}
