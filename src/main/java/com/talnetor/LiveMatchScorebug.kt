/*
 * Renders a read-only header for a live match from a LiveMatchViewerModel, with a back button, a
 * status badge, an optional official-source line, the title, a players row with scores and race
 * info, and an optional row of detail chips and sponsor text. Data flows one way.
 * LiveMatchScorebug lays out the sections, StatusBadge picks a badge for each status, and
 * PlayersRow builds two mirrored PlayerSide blocks around a centre column. Nothing is held as
 * state: the output depends only on the model, and the only action is the onBack callback.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talnetor.ui.components.BhLivePill
import com.talnetor.ui.theme.BhColors
import com.talnetor.ui.theme.BhType

/**
 * Read-only scorebug for a live match: status, title, players, scores and
 * match details taken from a [LiveMatchViewerModel].
 */
@Composable
fun LiveMatchScorebug(
    model: LiveMatchViewerModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The surface spans the full width with a 1dp stroke border, and every section inside reads
    // straight from the model.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = BhColors.surface,
        border = BorderStroke(1.dp, BhColors.stroke)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // SpaceBetween pushes the Back button to the start and the status badge to the end of
            // the top bar.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // heightIn(min = 48.dp) keeps the button at least 48dp tall however short its
                // label is.
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.5.dp, BhColors.brand)
                ) {
                    Text("Back")
                }
                StatusBadge(model.status)
            }

            // The official line appears only when isOfficialMatch is true; a null
            // officialSourceLabel becomes an empty Text through orEmpty, so the row can show just
            // the match ID.
            if (model.isOfficialMatch) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = model.officialSourceLabel.orEmpty(),
                        style = BhType.label.copy(fontSize = 14.sp),
                        color = BhColors.brand
                    )
                    model.matchIdLabel?.let { label ->
                        Text(
                            text = label,
                            style = BhType.label.copy(fontSize = 13.sp),
                            color = BhColors.textMuted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            // The title is capped at two lines and ends with an ellipsis beyond that.
            Text(
                text = model.title,
                style = BhType.title.copy(fontSize = 20.sp, lineHeight = 24.sp),
                color = BhColors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            PlayersRow(model)

            // Copying sponsorLabel into a local val lets the null check below smart-cast it to a
            // non-null String.
            val details = model.detailChips
            val sponsor = model.sponsorLabel
            // The whole detail row is skipped only when there are no chips and no sponsor; either
            // one alone is enough to show it.
            if (details.isNotEmpty() || sponsor != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Chips are placed in list order at their natural width, without wrapping.
                    details.forEach { FactChip(it) }
                    if (sponsor != null) {
                        // weight(1f) gives the sponsor box whatever width the chips leave, and
                        // CenterEnd pins the text to the right edge; with no chips the box spans
                        // the whole row and still right-aligns.
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            Text(
                                text = sponsor,
                                style = BhType.caption,
                                color = BhColors.textMuted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * LIVE uses the shared live pill; the other three statuses use an outlined text badge, gold for
 * TEST and FINAL and muted for ENDED.
 */
@Composable
private fun StatusBadge(status: LiveViewerStatus) {
    when (status) {
        LiveViewerStatus.LIVE -> BhLivePill()
        LiveViewerStatus.TEST -> OutlineBadge("TEST STREAM", BhColors.gold)
        LiveViewerStatus.ENDED -> OutlineBadge("ENDED", BhColors.textMuted)
        LiveViewerStatus.FINAL -> OutlineBadge("FINAL", BhColors.gold)
    }
}

/**
 * The border comes before the padding in the modifier chain, so the outline surrounds the padded
 * text; text and outline share one colour.
 */
@Composable
private fun OutlineBadge(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier
            .border(1.dp, color, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        style = BhType.label,
        color = color
    )
}

/**
 * The two PlayerSide blocks each take weight(1f), so they split equally the width left after the
 * centre column, which is clamped to 56–96dp plus 8dp of padding on each side.
 */
@Composable
private fun PlayersRow(model: LiveMatchViewerModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BhColors.bg, RoundedCornerShape(12.dp))
            .border(1.dp, BhColors.stroke, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null model.score makes both scores null, which hides both score boxes; breaking and
        // atTable become true only for the side the model names.
        PlayerSide(
            player = model.playerOne,
            score = model.score?.playerOne,
            breaking = model.breaking == LiveViewerSide.PLAYER_ONE,
            atTable = model.atTable == LiveViewerSide.PLAYER_ONE,
            alignEnd = false,
            modifier = Modifier.weight(1f)
        )
        Column(
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .widthIn(min = 56.dp, max = 96.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A non-null raceTo shows "RACE TO" over the number; otherwise raceLabel is shown
            // muted, or "VS" in brand colour when raceLabel is also null.
            if (model.raceTo != null) {
                Text("RACE TO", style = BhType.label, color = BhColors.textMuted)
                Text(model.raceTo.toString(), style = BhType.title, color = BhColors.brand)
            } else {
                Text(
                    text = model.raceLabel ?: "VS",
                    style = BhType.label.copy(fontSize = 14.sp),
                    color = if (model.raceLabel == null) BhColors.brand else BhColors.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
        }
        PlayerSide(
            player = model.playerTwo,
            score = model.score?.playerTwo,
            breaking = model.breaking == LiveViewerSide.PLAYER_TWO,
            atTable = model.atTable == LiveViewerSide.PLAYER_TWO,
            alignEnd = true,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * alignEnd mirrors the block: for player two the score, text alignment and column alignment flip
 * to the end side.
 */
@Composable
private fun PlayerSide(
    player: LiveViewerPlayer,
    score: Int?,
    breaking: Boolean,
    atTable: Boolean,
    alignEnd: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(
            10.dp,
            if (alignEnd) Alignment.End else Alignment.Start
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With alignEnd the score box comes before the name, and without it after, so both scores
        // sit next to the centre column.
        if (alignEnd && score != null) {
            ScoreBox(score)
        }
        // weight(1f, fill = false) lets the name column shrink so the fixed-size score box keeps
        // its room, without stretching the column when the name is short.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 8dp at-the-table dot carries a content description so screen readers
                // announce it, since it has no text.
                if (atTable) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(BhColors.brand, CircleShape)
                            .semantics { contentDescription = "At the table" }
                    )
                }
                // The name is upper-cased and kept to one line, aligned toward the outer edge on
                // each side.
                Text(
                    text = player.name.uppercase(),
                    style = BhType.title.copy(fontSize = 18.sp, lineHeight = 22.sp),
                    color = BhColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = if (alignEnd) TextAlign.End else TextAlign.Start
                )
                // The verified icon follows the name and has its own content description.
                if (player.isVerified) {
                    Icon(
                        imageVector = Icons.Filled.Verified,
                        contentDescription = "Verified BilliardHutch player",
                        tint = BhColors.brand,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
            // The subtitle joins up to three parts and drops any that are null. For example, a
            // null ID, a rating of 1650 and breaking gives the prefixed rating text, then
            // "BREAKING", separated by a dot; with all three absent no subtitle Text is drawn.
            val subtitle = listOfNotNull(
                player.billiardHutchId,
                player.rating?.let { "BHR $it" },
                "BREAKING".takeIf { breaking }
            )
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle.joinToString("  •  "),
                    style = BhType.label,
                    color = BhColors.textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        if (!alignEnd && score != null) {
            ScoreBox(score)
        }
    }
}

/**
 * The score box has a fixed 44×48dp size and a raised background, so both sides stay the same
 * width whatever the score value.
 */
@Composable
private fun ScoreBox(score: Int) {
    Box(
        modifier = Modifier
            .size(width = 44.dp, height = 48.dp)
            .background(BhColors.surfaceRaised, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = score.toString(),
            style = BhType.score.copy(fontSize = 30.sp, lineHeight = 34.sp),
            color = BhColors.textPrimary
        )
    }
}

/**
 * Background, then border, then padding: the fill and the outline share the 8dp rounded shape, and
 * the text sits 10dp by 6dp inside it.
 */
@Composable
private fun FactChip(text: String) {
    Text(
        text = text,
        style = BhType.label.copy(fontSize = 13.sp),
        color = BhColors.textPrimary,
        modifier = Modifier
            .background(BhColors.surfaceRaised, RoundedCornerShape(8.dp))
            .border(1.dp, BhColors.stroke, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
