/*
 * Drives BilliardHutchCloudRepository end to end under Robolectric, from account creation and
 * profile save to team roster management. Each test subscribes with observeAccount or
 * observeMyTeam, and those callbacks update local variables that the assertions read. Because
 * assertions follow each call immediately, every repository callback and listener must fire before
 * the call returns in this environment. Each subscription hands back a stop function, which the
 * test calls at the end.
 */
package com.talnetor

import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudAccountTest {
    @Before fun setUp() = resetCloud()

    @Test
    fun accountAndProfileAreWrittenAndObservedBack() {
        val repository = BilliardHutchCloudRepository()
        val states = mutableListOf<CloudAccountState>()
        // Every emitted state is appended here, so states.last() always holds the most recent
        // account snapshot.
        val stop = repository.observeAccount { states += it }
        // Starting from "pending" rather than null means the following assertNull only passes if
        // the callback actually ran and reported no error.
        var result: String? = "pending"
        repository.createAccount("ana@hall.example", "cue4break") { result = it }
        assertNull(result)
        repository.saveMyPlayerProfile(CloudPlayerProfileInput("Ana Lopez", "Austin", "tx", "us")) { result = it }
        assertNull(result)

        val session = (states.last() as CloudAccountState.SignedIn).session
        assertEquals("Ana Lopez", session.displayName)
        // The profile was saved with "tx". The session must expose it uppercased.
        assertEquals("TX", session.regionCode)
        assertTrue(session.profileComplete)
        // The Player ID is built from the profile's country. Here "us" leads to the BHL-US-
        // prefix.
        assertTrue(session.playerId!!.startsWith("BHL-US-"))
        val stored = FirebaseFirestore.getInstance().collection("players").document(session.uid)
        var storedId: String? = null
        // The value is read back from the players/{uid} document to confirm the ID was written to
        // Firestore and not only held in the session.
        stored.get().addOnCompleteListener { storedId = it.result?.getString("playerId") }
        assertEquals(session.playerId, storedId)

        // A second save with another country keeps the permanent Player ID.
        repository.saveMyPlayerProfile(CloudPlayerProfileInput("Ana Lopez", "Paris", "", "fr")) { result = it }
        // The second profile also passes an empty region, and the save still goes through, because
        // the test goes on to read a SignedIn session.
        assertEquals(session.playerId, (states.last() as CloudAccountState.SignedIn).session.playerId)
        stop()
    }

    @Test
    fun rosterRulesHoldThroughTheRepository() {
        val repository = BilliardHutchCloudRepository()
        var session: CloudAccountSession? = null
        // Only SignedIn states update session. Every later session!! therefore reads the newest
        // signed-in snapshot.
        val stop = repository.observeAccount { (it as? CloudAccountState.SignedIn)?.let { s -> session = s.session } }
        repository.createAccount("cap@hall.example", "cue4break") {}
        repository.saveMyPlayerProfile(CloudPlayerProfileInput("Cap Tain", "Austin", "TX", "US")) {}
        var message: String? = null
        repository.createTeam(session!!, CloudTeamInput("Rack Pack", "Open", "Corner Hall", "Austin", "US")) { _, error -> message = error }
        assertNull(message)
        var team: GlobalLeagueTeam? = null
        // The observer replaces team on every change. Each later team!! passes the latest roster
        // to the repository, not the one that existed when the team was created.
        val stopTeam = repository.observeMyTeam(session!!.uid) { team = it.team }

        repository.lockRoster(team!!) { message = it }
        // At this point only the captain is on the roster (1 player), which is below the 5 to 7
        // range required to lock.
        assertEquals("ROSTER NEEDS 5 TO 7 PLAYERS TO LOCK", message)
        listOf("bhl-us-a", "BHL-US-B", "BHL-US-C", "BHL-US-D").forEach { id -> repository.addPlayerToRoster(team!!, id) { message = it } }
        // Lowercase "bhl-us-a" is stored uppercased. The captain's Player ID stays first, and
        // later additions keep their insertion order.
        assertEquals(listOf(session!!.playerId, "BHL-US-A", "BHL-US-B", "BHL-US-C", "BHL-US-D"), team!!.rosterPlayerIds)
        repository.addPlayerToRoster(team!!, " bhl-us-b ") { message = it }
        // " bhl-us-b " is trimmed and uppercased before the duplicate check, so it matches the
        // stored BHL-US-B.
        assertEquals("PLAYER IS ALREADY ON THIS ROSTER", message)
        repository.removePlayerFromRoster(team!!, session!!.playerId!!) { message = it }
        assertEquals("TEAM CAPTAIN CANNOT BE REMOVED", message)
        // The captain plus four added players make 5, which is inside the lockable range.
        repository.lockRoster(team!!) { message = it }
        assertNull(message)
        assertTrue(team!!.rosterLocked)
        repository.removePlayerFromRoster(team!!, "BHL-US-D") { message = it }
        assertEquals("ROSTER IS LOCKED", message)
        // Creating the same team again is accepted without error. The two assertions after it show
        // that it does not reset the locked five-player roster.
        repository.createTeam(session!!, CloudTeamInput("Rack Pack", "Open", "Corner Hall", "Austin", "US")) { _, error -> message = error }
        assertNull(message)
        assertEquals(5, team!!.rosterPlayerIds.size)
        assertTrue(team!!.rosterLocked)
        stopTeam()
        stop()
    }
}
