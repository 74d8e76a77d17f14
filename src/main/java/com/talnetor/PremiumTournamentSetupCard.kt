/*
 * Renders a stateless tournament setup form card. Every field value comes from the passed
 * PremiumTournamentSetup, and every edit or tap goes out through a callback, so the caller owns
 * the state and must pass the updated setup back in before the card changes. Text fields clean
 * their input before calling back. Each section button only reports a tap and shows a summary
 * built from the setup, reading "NOT SET" for null values. A missing-requirements list, computed
 * once per composition, drives the readiness panel and decides whether the final review button is
 * enabled.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Private palette shared by the card and both button helpers. Gold and green double as "needs
 * attention" and "complete" signals in the readiness panel and mini buttons.
 */
private val PremiumPanel = Color(0xFF101713)
private val PremiumRaised = Color(0xFF162019)
private val PremiumBorder = Color(0xFF294033)
private val PremiumText = Color(0xFFF5F8F6)
private val PremiumMuted = Color(0xFFA6B3AA)
private val PremiumGold = Color(0xFFFFC857)
private val PremiumGreen = Color(0xFF49E58B)
private val PremiumBlue = Color(0xFF61B8FF)

/**
 * Text callbacks receive input that has already been trimmed or filtered. Chooser callbacks take
 * no arguments, so opening pickers and storing their results is left to the caller.
 */
@Composable
fun PremiumTournamentSetupCard(
    setup: PremiumTournamentSetup,
    onTournamentName: (String) -> Unit,
    onVenue: (String) -> Unit,
    onCity: (String) -> Unit,
    onCountry: (String) -> Unit,
    onChooseGame: () -> Unit,
    onChooseFormat: () -> Unit,
    onChooseDraw: () -> Unit,
    onChooseEntrants: () -> Unit,
    onChooseTables: () -> Unit,
    onChooseRace: () -> Unit,
    onChooseMoney: () -> Unit,
    onChoosePayouts: () -> Unit,
    onChooseSponsors: () -> Unit,
    onReview: () -> Unit
) {
    // Both values are derived from the same setup on each recomposition, so the money and
    // readiness lines never lag behind the fields shown above them.
    val money = PremiumTournamentSetupContract.moneySummary(setup)
    val missing = PremiumTournamentSetupContract.missingRequired(setup)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = PremiumPanel),
        border = BorderStroke(1.dp, PremiumBorder)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                "PREMIUM TOURNAMENT SETUP",
                color = PremiumText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                "Build the event your way. Nothing important is assumed.",
                color = PremiumGreen,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )

            // take(80) caps the length before the callback, so pasting 100 characters stores only
            // the first 80, and typing past the cap is dropped.
            OutlinedTextField(
                value = setup.tournamentName,
                onValueChange = { onTournamentName(it.take(80)) },
                label = { Text("Tournament name") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            OutlinedTextField(
                value = setup.venue,
                onValueChange = { onVenue(it.take(80)) },
                label = { Text("Venue") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // City uses a shorter 60-character cap than the name and venue fields.
                OutlinedTextField(
                    value = setup.city,
                    onValueChange = { onCity(it.take(60)) },
                    label = { Text("City") },
                    modifier = Modifier.weight(1f),
                    singleLine = true
                )
                // Uppercasing runs before the letter filter and the two-character cut, so typing
                // "us1a" becomes "US1A", then "USA", then "US"; digits, spaces and punctuation
                // never reach onCountry. A weight of 0.45 against the city field's 1 gives this
                // box roughly a third of the row.
                OutlinedTextField(
                    value = setup.countryCode,
                    onValueChange = { raw ->
                        onCountry(raw.uppercase().filter { ch -> ch.isLetter() }.take(2))
                    },
                    label = { Text("Country") },
                    modifier = Modifier.weight(0.45f),
                    singleLine = true
                )
            }

            // A null discipline code shows "NOT SET"; otherwise the code is passed through
            // CloudTournamentContract.canonicalDisciplineName for display.
            PremiumSetupSectionButton(
                "GAME",
                setup.disciplineCode?.let(CloudTournamentContract::canonicalDisciplineName) ?: "NOT SET",
                PremiumGold,
                onChooseGame
            )
            // Enum names are shown with underscores turned into spaces, so a constant named
            // FIRST_SECOND would read "FIRST SECOND".
            PremiumSetupSectionButton(
                "FORMAT",
                setup.format?.name?.replace('_', ' ') ?: "NOT SET",
                PremiumGold,
                onChooseFormat
            )
            PremiumSetupSectionButton(
                "DRAW / SEEDING",
                setup.bracketPlacementMode?.name?.replace('_', ' ') ?: "NOT SET",
                PremiumBlue,
                onChooseDraw
            )

            // Equal weights split the row into three mini buttons of the same width, whatever
            // their label lengths.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                PremiumSetupMiniButton(
                    "ENTRANTS",
                    setup.maxEntrants?.toString() ?: "NOT SET",
                    Modifier.weight(1f),
                    onChooseEntrants
                )
                PremiumSetupMiniButton(
                    "TABLES",
                    setup.tableCount?.toString() ?: "NOT SET",
                    Modifier.weight(1f),
                    onChooseTables
                )
                // A race value of 7 displays as "TO 7".
                PremiumSetupMiniButton(
                    "RACE",
                    setup.raceTo?.let { "TO $it" } ?: "NOT SET",
                    Modifier.weight(1f),
                    onChooseRace
                )
            }

            // The money line appears only when all four fee fields are non-null. If any one is
            // null, the whole section reads "NOT SET", even though moneySummary was still computed
            // above. Amounts are formatted through CloudTournamentPayoutContract.dollars.
            val moneyText = if (
                setup.entryFeeCents != null &&
                setup.greensFeeCents != null &&
                setup.tournamentFeeCents != null &&
                setup.addedMoneyCents != null
            ) {
                "PLAYER ${CloudTournamentPayoutContract.dollars(money.playerPaysCents)} • PRIZE ${CloudTournamentPayoutContract.dollars(money.projectedPrizePoolCents)}"
            } else {
                "NOT SET"
            }
            PremiumSetupSectionButton("MONEY", moneyText, PremiumGreen, onChooseMoney)

            // Only paidPlaces decides whether a summary appears, so a place count with no payout
            // mode reads, for example, "3 PAID • MODE NOT SET".
            val payoutsText = if (setup.paidPlaces != null) {
                "${setup.paidPlaces} PAID • ${setup.payoutMode?.name?.replace('_', ' ') ?: "MODE NOT SET"}"
            } else {
                "NOT SET"
            }
            PremiumSetupSectionButton("PAYOUTS", payoutsText, PremiumGreen, onChoosePayouts)

            // Sponsors are optional, so an empty list gets its own wording instead of "NOT SET".
            // With two sponsors it reads "2 ADDED •" followed by the sponsor added money from the
            // money summary.
            val sponsorText = if (setup.sponsors.isEmpty()) {
                "NONE ADDED • OPTIONAL"
            } else {
                "${setup.sponsors.size} ADDED • ${CloudTournamentPayoutContract.dollars(money.sponsorAddedMoneyCents)}"
            }
            PremiumSetupSectionButton("SPONSORS", sponsorText, PremiumBlue, onChooseSponsors)

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = PremiumRaised)
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        "SETUP READINESS",
                        color = PremiumMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black
                    )
                    // The headline switches from gold to green only once nothing is missing.
                    Text(
                        PremiumTournamentSetupContract.readinessLabel(setup),
                        color = if (missing.isEmpty()) PremiumGreen else PremiumGold,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                    // Only the first missing item is shown, so requirements surface one at a time
                    // in the order missingRequired returns them.
                    if (missing.isNotEmpty()) {
                        Text(
                            "NEXT • ${missing.first()}",
                            color = PremiumText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // The enabled state, border colour and label all key off the same missing list, so
            // onReview cannot fire while any required item is outstanding.
            OutlinedButton(
                onClick = onReview,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp),
                enabled = missing.isEmpty(),
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, if (missing.isEmpty()) PremiumGreen else PremiumBorder)
            ) {
                Text(
                    if (missing.isEmpty()) "REVIEW & CREATE TOURNAMENT" else "FINISH REQUIRED SETUP",
                    color = if (missing.isEmpty()) PremiumGreen else PremiumMuted,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * Full-width button with a muted title above a value drawn in the accent colour. The accent also
 * colours the border, so each section keeps its category colour whether it is set or not.
 */
@Composable
private fun PremiumSetupSectionButton(
    title: String,
    value: String,
    accent: Color,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, accent)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(title, color = PremiumMuted, fontSize = 12.sp, fontWeight = FontWeight.Black)
            Text(value, color = accent, fontSize = 17.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Compact variant whose width comes from the caller's modifier, as used with weights inside a Row.
 * Its border is always neutral, so only the value colour signals state.
 */
@Composable
private fun PremiumSetupMiniButton(
    title: String,
    value: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 72.dp),
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, PremiumBorder)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = PremiumMuted, fontSize = 11.sp, fontWeight = FontWeight.Black)
            // The gold highlight depends on an exact match with the literal "NOT SET", so a caller
            // passing any other placeholder gets the normal text colour.
            Text(value, color = if (value == "NOT SET") PremiumGold else PremiumText, fontSize = 14.sp, fontWeight = FontWeight.Black)
        }
    }
}
