/*
 * A two-step Compose control that publishes one scheduled league fixture as a real player match. A
 * review button arms a confirm step, and confirming calls the repository's
 * activateScheduledFixture, which reports back through a callback carrying a nullable error
 * string. The confirmed, activating and notice states are keyed to fixture.fixtureId, so a
 * different fixture starts back at the review step with no notice. While a send runs, both
 * confirm-step buttons are disabled and their handlers also return early.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun CloudLeaguePlayerFixtureActivationControl(
    leagueId: String,
    fixture: CloudLeagueFixtureRecord,
    onClose: () -> Unit
) {
    // Remembered without a key, so the same repository instance is kept when the fixture changes.
    val repository = remember { CloudLeaguePlayerFixtureActivationRepository() }
    var confirmed by remember(fixture.fixtureId) { mutableStateOf(false) }
    var activating by remember(fixture.fixtureId) { mutableStateOf(false) }
    var notice by remember(fixture.fixtureId) { mutableStateOf<String?>(null) }
    val home = fixture.homeParticipantName.uppercase(Locale.ROOT)
    val away = fixture.awayParticipantName.uppercase(Locale.ROOT)
    // singleOrNull yields null for zero or several table names, so ["3"] shows "TABLE 3" but
    // ["3","4"] shows "TABLE " with nothing after it; a null venueName likewise leaves an empty
    // slot.
    val table = fixture.tableNames.singleOrNull()
    LeagueCommandNotice(
        "PLAYER MATCH READY TO PUBLISH",
        "$home vs $away • ${fixture.venueName ?: ""} • TABLE ${table ?: ""}. This creates the real player match and sends it to both players' My Match screens.",
        LeagueCommandBlue
    )
    // Title and colour both hinge on the "SUCCESS" prefix, so any other text, such as a repository
    // error, shows as a red "MY MATCH" notice.
    notice?.let { message ->
        LeagueCommandNotice(
            if (message.startsWith("SUCCESS")) "SUCCESS" else "MY MATCH",
            message,
            if (message.startsWith("SUCCESS")) {
                LeagueCommandGreen
            } else {
                LeagueCommandRed
            }
        )
    }
    if (confirmed) {
        // The activating check runs before the flag is set, so a second tap that lands before
        // recomposition disables the button cannot start another send.
        OutlinedButton(
            onClick = {
            if (activating) return@OutlinedButton
            activating = true
            notice = null
            repository.activateScheduledFixture(
                leagueId = leagueId,
                fixtureId = fixture.fixtureId
            ) { error ->
                activating = false
                // A null error means success: analytics is recorded, then the success notice is
                // set before onClose, so it shows only while this control stays composed.
                if (error == null) {
                    BilliardHutchAnalytics.myMatchPublished(
                        CloudLeagueParticipantType.PLAYER
                    )
                    notice = "SUCCESS • MATCH SENT TO MY MATCH"
                    onClose()
                } else {
                    // activating was already cleared above, so the user can tap confirm again
                    // after reading the error.
                    notice = error
                }
            }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(66.dp),
            enabled = !activating,
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(2.dp, LeagueCommandGreen)
        ) {
            Text(
                if (activating) {
                    "SENDING TO MY MATCH…"
                } else {
                    "CONFIRM • SEND TO MY MATCH"
                },
                color = LeagueCommandGreen,
                fontWeight = FontWeight.Black,
                fontSize = 18.sp
            )
        }
        // Back only clears confirmed and leaves any notice in place.
        OutlinedButton(
            onClick = {
                if (!activating) confirmed = false
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            enabled = !activating,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, LeagueCommandMuted)
        ) {
            BackLabel()
        }
    } else {
        // Arming the confirm step makes no repository call.
        OutlinedButton(
            onClick = { confirmed = true },
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(2.dp, LeagueCommandBlue)
        ) { ReviewLabel() }
        // Closes without sending anything.
        OutlinedButton(
            onClick = onClose,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, LeagueCommandMuted)
        ) { CloseLabel() }
    }
}

/** Leaves the confirm step and returns to the review button. */
@Composable
private fun BackLabel() {
    Text("BACK", color = LeagueCommandMuted, fontWeight = FontWeight.Black)
}

/** Arms the confirmation step of the send to My Match. */
@Composable
private fun ReviewLabel() {
    Text("REVIEW • SEND TO MY MATCH", color = LeagueCommandBlue, fontWeight = FontWeight.Black, fontSize = 18.sp)
}

/** Closes the control without sending. */
@Composable
private fun CloseLabel() {
    Text("CLOSE", color = LeagueCommandMuted, fontWeight = FontWeight.Black)
}
