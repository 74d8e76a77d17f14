/*
 * Loads the camera profile for a league table with a stable identity and gives it, plus an
 * optional seeding action, to descendants through two composition locals. A launched effect
 * restarts when eligibility or the league, venue or table id changes. It starts two independent
 * asynchronous requests: a league document read that sets canManage, and a repository load that
 * fills profile, loading and errorMessage. Each callback copies the current state, so both results
 * merge in whatever order they arrive. The seeding action exists only while seeding is allowed and
 * nothing is loading or saving.
 */
package com.talnetor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Both locals default to null, so readers outside this provider see no profile and no actions.
 */
val LocalHutchVisionSmartTableCameraProfile = staticCompositionLocalOf<BilliardHutchSmartTableCameraProfile?> { null }
val LocalHutchVisionSmartTableCameraProfileActions = staticCompositionLocalOf<HutchVisionSmartTableCameraProfileActions?> { null }

@Composable
fun HutchVisionSmartTableCameraProfileProvider(
    assignment: CloudMatchAssignment,
    content: @Composable (HutchVisionSmartTableCameraProfileLoadState) -> Unit
) {
    val eligible =
        assignment.source == CloudMatchAssignmentSource.LEAGUE && assignment.hasStableTableIdentity
    val repository = remember { BilliardHutchSmartTableCameraProfileRepository() }
    val auth = remember { FirebaseAuth.getInstance() }
    val firestore = remember { FirebaseFirestore.getInstance() }
    // The state is keyed on the three ids, so switching tables discards the old profile and flags
    // instead of showing them during the new load.
    var state by remember(
        assignment.sourceId,
        assignment.venueId,
        assignment.tableId
    ) {
        mutableStateOf(HutchVisionSmartTableCameraProfileLoadState(loading = eligible))
    }

    LaunchedEffect(
        eligible,
        assignment.sourceId,
        assignment.venueId,
        assignment.tableId
    ) {
        if (!eligible) {
            state = HutchVisionSmartTableCameraProfileLoadState(loading = false)
            return@LaunchedEffect
        }
        state = HutchVisionSmartTableCameraProfileLoadState(loading = true)
        val uid = auth.currentUser?.uid
        // Without a signed-in user no director lookup runs, so canManage keeps the load state's
        // default.
        if (uid != null) {
            // The signed-in user may manage the profile when listed as a director of the league.
            firestore.collection("leagues")
                .document(assignment.sourceId)
                .get()
                .addOnCompleteListener { task ->
                    val directors = if (task.isSuccessful) {
                        (task.result?.get("directorUids") as? List<*>)?.filterIsInstance<String>()
                            .orEmpty()
                    } else emptyList()
                    // A failed read, or a missing or non-list directorUids field, yields an empty
                    // list, so canManage becomes false.
                    state = state.copy(canManage = directors.contains(uid))
                }
        }
        repository.loadForTable(
            leagueId = assignment.sourceId,
            venueId = assignment.venueId,
            tableId = assignment.tableId
        ) { profile, error ->
            state = state.copy(
                loading = false,
                profile = profile,
                errorMessage = error
            )
        }
    }

    val canSeed = BilliardHutchSmartTableCameraProfileContract.canSeedFirstGuide(
        assignment,
        state.canManage,
        state.profile != null
    )
    // Returning null while loading or saving stops a second seed from starting before the first
    // callback clears saving.
    val actions = if (canSeed && !state.loading && !state.saving) {
        HutchVisionSmartTableCameraProfileActions(
            true,
            seedFirstGuide = { calibration ->
                state = state.copy(saving = true, errorMessage = null)
                repository.saveForLeagueTable(
                    leagueId = assignment.sourceId,
                    venueId = assignment.venueId,
                    tableId = assignment.tableId,
                    venueName = assignment.venue,
                    tableDisplayName = assignment.tableName,
                    calibration = calibration,
                    setupNote = "Saved from the first league-director Smart Table calibration",
                    replaceExisting = false
                ) { profile, error ->
                    state = state.copy(
                        saving = false,
                        profile = profile ?: state.profile,
                        errorMessage = error
                    )
                }
            }
        )
    } else null

    CompositionLocalProvider(
        LocalHutchVisionSmartTableCameraProfile provides state.profile,
        LocalHutchVisionSmartTableCameraProfileActions provides actions
    ) {
        content(state)
    }
}
