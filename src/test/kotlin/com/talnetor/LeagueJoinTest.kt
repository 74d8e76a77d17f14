/*
 * Exercises finding, joining and leaving a league, and the director's approve and decline
 * decisions, under Robolectric. Some tests drive CloudLeaguePortalScreen through its visible
 * button texts. Others call FindJoinLeagueRepository and CompetitionJoinRepository directly and
 * read the callback results right after each call. A test that needs two roles signs the director
 * in first to seed the league, then switches to the player. Several tests switch back to the
 * director before a decision, so every assertion depends on who is signed in at that step.
 */
package com.talnetor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LeagueJoinTest {
    /**
     * Runs before every test; the single() reads of requests and roster entries below depend on
     * the store holding only what the current test wrote.
     */
    @Before fun setUp() = resetCloud()

    @Test fun findJoinAndWithdraw() = runComposeUiTest {
        signInLeaguePlayer("director@example.com", "Dana Director")
        val league = seedLeague(name = "Queen City League")
        signInLeaguePlayer("ava@example.com", "Ava Archer")
        setAppContent { CloudLeaguePortalScreen() }
        onNodeWithText("FIND A LEAGUE").performClick()
        // settle() follows each click so the next lookup sees the screen after the click's
        // asynchronous work has landed.
        settle()
        // The search runs on the profile's country and region (US / OH).
        onNodeWithText("QUEEN CITY LEAGUE").performScrollTo().assertExists()
        onNodeWithText("JOIN THIS LEAGUE").performScrollTo().performClick()
        settle()
        onNodeWithText("CHOOSE YOUR DIVISION").performScrollTo().assertExists()
        onNodeWithText("TUESDAY 8-BALL • Cincinnati, OH").performScrollTo().performClick()
        settle()
        // At this point two nodes carry this text, and the second one is clicked; the earlier
        // check that the division list appeared makes that second node reachable.
        onAllNodesWithText("JOIN THIS LEAGUE")[1].performScrollTo().performClick()
        settle()
        onNodeWithText("REQUEST SENT • THE LEAGUE DIRECTOR CAN NOW APPROVE YOU").performScrollTo().assertExists()
        // Already requested: the card offers no second join, only the withdrawal.
        onNodeWithText("REQUEST SENT • WAITING FOR LEAGUE DIRECTOR").performScrollTo().assertExists()
        // After the request is sent, no node with the join text may remain, so a player cannot
        // file a duplicate request.
        assertTrue(onAllNodesWithText("JOIN THIS LEAGUE").fetchSemanticsNodes().isEmpty())
        // single() fails on zero or several stored requests, so this also proves exactly one
        // request was written, and that it names the chosen division.
        val stored = FirebaseFirestore.getInstance().collection("competitionJoinRequests").get().result!!.documents.single()
        assertEquals(league.divisionId, stored.getString("requestedDivisionId"))
        onNodeWithText("WITHDRAW REQUEST").performScrollTo().performClick()
        settle()
        onNodeWithText("REQUEST WITHDRAWN").performScrollTo().assertExists()
        // Withdrawing brings the join button back, so the player may request again.
        onNodeWithText("JOIN THIS LEAGUE").performScrollTo().assertExists()
    }

    @Test fun findLeagueRefusesSignedOutAndIncompleteProfile() = runComposeUiTest {
        setAppContent { CloudLeaguePortalScreen() }
        onNodeWithText("FIND A LEAGUE").performClick()
        settle()
        onNodeWithText("SIGN IN REQUIRED").assertExists()
        // An account without a player profile is asked to finish it first.
        BilliardHutchCloudRepository().createAccount("new@example.com", LEAGUE_TEST_PASSWORD) {}
        settle()
        onNodeWithText("FINISH YOUR PLAYER PROFILE").assertExists()
        onNodeWithText("SEARCH LEAGUES").assertDoesNotExist()
    }

    /**
     * The four leagues share country, region and status and differ only by city and name, so the
     * order of results comes from the repository's sort, not from the stored order.
     */
    @Test fun searchPicksTheRegionsFirstLeaguesByCityAndName() {
        signInLeaguePlayer("ava@example.com", "Ava Archer")
        val leagues = FirebaseFirestore.getInstance().collection("leagues")
        // Stored in an order that differs from the alphabetical one.
        listOf("A" to "Zanesville", "B" to "Dayton", "C" to "Akron", "D" to "Cincinnati").forEach { (id, city) ->
            leagues.document(id).set(mapOf(
                "leagueId" to id, "name" to "$city League", "nameSearch" to "${city.lowercase()} league", "city" to city,
                "countryCode" to "US", "regionCode" to "OH", "disciplineCode" to "REAL8", "status" to "REGISTRATION_OPEN",
                "participantType" to "PLAYER", "competitionDivision" to "OPEN",
            ))
        }
        fun search(city: String): List<String> {
            var found: List<String> = emptyList()
            // The callback result is copied into found and read after search returns; the
            // assertions hold only if the callback has already run by then. With limit 1 only the
            // first league in sort order survives.
            FindJoinLeagueRepository().search(FindJoinLeagueQuery("US", "OH", city, limit = 1)) { found = it.leagues.map { league -> league.city } }
            return found
        }
        // With an empty city filter all four match, and alphabetical order puts Akron ahead of
        // Cincinnati, Dayton and Zanesville.
        assertEquals(listOf("Akron"), search(""))
        // "cinc" matches only Cincinnati, a lowercase prefix of its city.
        assertEquals(listOf("Cincinnati"), search("cinc"))
    }

    @Test fun joinRequestRules() {
        signInLeaguePlayer("director@example.com", "Dana Director")
        // An empty status list makes a league that never opened registration.
        val draft = seedLeague(name = "Draft League", status = emptyList())
        val teams = seedLeague(name = "Team League", participantType = CloudLeagueParticipantType.TEAM)
        signInLeaguePlayer("ava@example.com", "Ava Archer")
        val playerId = currentPlayerId()
        fun submit(leagueId: String): String? {
            var error: String? = null
            CompetitionJoinRepository().submit(
                CompetitionJoinTargetType.LEAGUE, leagueId, CompetitionJoinParticipantType.PLAYER, playerId, "Ava Archer", "D"
            ) { _, e -> error = e }
            return error
        }
        assertEquals("REGISTRATION IS NOT OPEN", submit(draft.leagueId))
        assertEquals("THIS LEAGUE DOES NOT ACCEPT THAT PARTICIPANT TYPE", submit(teams.leagueId))
        FirebaseAuth.getInstance().signOut()
        // The team league gave the participant-type error while signed in; signed out, the same
        // call reports sign-in instead, so the sign-in check comes first.
        assertEquals("SIGN IN REQUIRED", submit(teams.leagueId))
    }

    @Test fun approveAndDeclineJoinRequests() = runComposeUiTest {
        signInLeaguePlayer("director@example.com", "Dana Director")
        val league = seedLeague()
        listOf("Ava Archer", "Ben Banks").forEachIndexed { index, name ->
            signInLeaguePlayer("p$index@example.com", name)
            CompetitionJoinRepository().submit(
                CompetitionJoinTargetType.LEAGUE, league.leagueId, CompetitionJoinParticipantType.PLAYER,
                currentPlayerId(), name, league.divisionId
            ) { _, e -> assertNull(e) }
        }
        signInAgain("director@example.com")
        openLeagueOperations()
        onNodeWithText("📋 OPEN JOIN / REJOIN REQUESTS").performClick()
        settle()
        onNodeWithText("JOIN REQUESTS").assertExists()
        // Both approve and decline act on the first node still on screen, so the two decisions
        // land on different requests.
        onAllNodesWithText("APPROVE PLAYER")[0].performScrollTo().performClick()
        settle()
        onNodeWithText("SUCCESS • PLAYER APPROVED AND ADDED TO THE LEAGUE ROSTER").performScrollTo().assertExists()
        onAllNodesWithText("DECLINE")[0].performScrollTo().performClick()
        settle()
        onNodeWithText("SUCCESS • JOIN REQUEST DECLINED").performScrollTo().assertExists()
        // Exactly one player reached the roster, in the requested division.
        val roster = FirebaseFirestore.getInstance().collection("leagues").document(league.leagueId)
            .collection("participants").get().result!!.documents
        assertEquals(1, roster.size)
        assertEquals(league.divisionId, roster.single().getString("divisionId"))
        assertEquals(true, roster.single().getBoolean("active"))
    }

    @Test fun decisionRules() {
        signInLeaguePlayer("director@example.com", "Dana Director")
        val league = seedLeague()
        signInLeaguePlayer("ava@example.com", "Ava Archer")
        CompetitionJoinRepository().submit(
            CompetitionJoinTargetType.LEAGUE, league.leagueId, CompetitionJoinParticipantType.PLAYER,
            currentPlayerId(), "Ava Archer", league.divisionId
        ) { _, e -> assertNull(e) }
        var mine: List<CloudCompetitionJoinRequest> = emptyList()
        // The returned listener is removed at once; mine only holds data if the first snapshot was
        // delivered before this line finished.
        CompetitionJoinRepository().observeMine { mine = it.requests }?.remove()
        val request = mine.single()
        // The player cannot approve their own request.
        var error: String? = null
        CompetitionJoinRepository().decide(request, true) { error = it }
        assertEquals("DIRECTOR ACCESS REQUIRED", error)
        signInAgain("director@example.com")
        // A decline from the director succeeds and leaves the request decided, which the next two
        // checks rely on.
        CompetitionJoinRepository().decide(request, false) { error = it }
        assertNull(error)
        // A decided request cannot be decided again.
        var requests: List<CloudCompetitionJoinRequest> = emptyList()
        LeagueJoinRequestDirectorRepository().observeLeague(league.leagueId) { requests = it.requests }?.remove()
        CompetitionJoinRepository().decide(requests.single(), true) { error = it }
        assertEquals("JOIN REQUEST IS NO LONGER PENDING", error)
        // A declined request still lets the player ask to join again.
        assertTrue(FindJoinLeagueContract.canRequestJoin(requests.single()))
        // Nor can the player withdraw it afterwards.
        signInAgain("ava@example.com")
        CompetitionJoinRepository().withdraw(request.request.requestId) { error = it }
        assertEquals("JOIN REQUEST IS NO LONGER PENDING", error)
    }
}
