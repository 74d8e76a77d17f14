/*
 * Renders the Pro upgrade screen as one scrolling column whose look and actions depend on a single
 * boolean read from the passed entitlement. ProScreen builds a fixed list of feature descriptions
 * and picks a one- or two-column card layout from the available width. It then hands that boolean
 * and the callbacks to small private composables, most of which draw inside the shared
 * ProPanelCard frame. Locked cards and subscribe buttons call onSubscribe, open cards call
 * onOpenFeature with the feature id's name, and the back button calls onBack. The only state the
 * screen keeps is the scroll position.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * File-private palette used by the composables below. Translucent borders are made where they are
 * used, with copy(alpha = ...), and a few panels use inline colors instead of adding constants
 * here.
 */
private val ProBackground = Color(0xFF07090B)
private val ProPanel = Color(0xFF111417)
private val ProRaisedPanel = Color(0xFF171B1F)
private val ProBorder = Color(0xFF2A3036)
private val ProMuted = Color(0xFF9DA5AD)
private val ProRed = Color(0xFFE31B23)
private val ProRedDark = Color(0xFF7A1317)
private val ProGreen = Color(0xFF55D43A)
private val ProAmber = Color(0xFFFFC247)

/**
 * Entry composable. entitlement defaults to FREE and onOpenFeature to an empty lambda, so a caller
 * that omits onOpenFeature gets open buttons that do nothing when pressed.
 */
@Composable
fun ProScreen(
    onBack: () -> Unit,
    onSubscribe: () -> Unit,
    entitlement: ProEntitlement = ProEntitlement.FREE,
    onOpenFeature: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Read once per composition. Every section below receives this boolean rather than the
    // entitlement, so hasProAccess is the only part of ProEntitlement this screen depends on.
    val proUnlocked = entitlement.hasProAccess
    // List order is display order; in the wide layout the list is taken two at a time into rows.
    // Only the two emphasized entries supply tags, which ProFeatureCard lays out as a grid of mini
    // tags.
    val features = listOf(
        ProFeature(
            id = ProFeatureId.MATCH_MODE,
            title = "PRO MATCH MODE",
            description = "Broadcast-ready match presentation with player names, race, score, event branding and room branding.",
            badge = "MATCH BROADCAST"
        ),
        ProFeature(
            id = ProFeatureId.LIVE_TV,
            title = "BILLIARDHUTCH LIVE TV",
            description = "Discover public matches being streamed live by players and pool rooms across the BilliardHutch platform.",
            badge = "LIVE PLATFORM"
        ),
        ProFeature(
            id = ProFeatureId.CHIP_TOURNAMENT,
            title = "VISUAL CHIP TOURNAMENT MODE",
            description = "Run chip tournaments with visible player chips, table assignments, loss tracking, rotation order and redraws that everyone can see.",
            badge = "PREMIUM TOURNAMENT TOOL",
            emphasized = true,
            tags = listOf("VISIBLE CHIPS", "TABLE ROTATION", "LOSS TRACKING", "REDRAW")
        ),
        ProFeature(
            id = ProFeatureId.TOURNAMENT_DIRECTOR,
            title = "TOURNAMENT DIRECTOR",
            description = "Run tables, player rotation, match assignments and redraws from one visible tournament control board.",
            badge = "PRO OPERATIONS"
        ),
        ProFeature(
            id = ProFeatureId.CALCUTTA,
            title = "CALCUTTA AUCTION",
            description = "Run player auctions, track bids and ownership, record auction totals and keep the tournament money side organized.",
            badge = "PREMIUM TOURNAMENT TOOL",
            emphasized = true,
            tags = listOf("LIVE BIDDING", "PLAYER OWNERSHIP", "AUCTION TOTALS", "PAYOUT RECORD")
        ),
        ProFeature(
            id = ProFeatureId.REPLAYS,
            title = "MATCH REPLAYS",
            description = "Keep completed matches available for players, friends and fans to watch again and share.",
            badge = "MATCH LIBRARY"
        ),
        ProFeature(
            id = ProFeatureId.MULTI_STREAM,
            title = "MULTI-STREAM",
            description = "Build toward sending the same match broadcast to multiple supported streaming destinations.",
            badge = "BROADCAST"
        ),
        ProFeature(
            id = ProFeatureId.BROADCAST_TOOLS,
            title = "ADVANCED BROADCAST TOOLS",
            description = "Expanded controls for serious streamers, tournament directors and pool rooms as the platform grows.",
            badge = "PRO CONTROL"
        )
    )

    // The Surface paints the background across the whole screen, under the system bars too,
    // because insets are applied only to the inner Column.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = ProBackground
    ) {
        // BoxWithConstraints exposes maxWidth, so the layout switches on the width actually
        // available to this screen rather than on device type.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
        ) {
            // Example: at 800 dp wide, cards go two per row with 24 dp side padding; at 400 dp
            // they stack singly with 14 dp.
            val wideLayout = maxWidth >= 700.dp
            val pagePadding = if (wideLayout) 24.dp else 14.dp

            // Insets are applied before verticalScroll, so the scroll viewport stays clear of the
            // status and navigation bars. The padding placed after it belongs to the scrolled
            // content and moves with it. spacedBy(14.dp) sets the gap between every direct child,
            // including the divider that ProTopBar emits.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // ProTopBar emits a Row and a divider as two separate children of this Column. The
                // divider therefore sits the 14 dp spacing plus its own 10 dp top padding below
                // the bar.
                ProTopBar(
                    onBack = onBack,
                    wideLayout = wideLayout,
                    proUnlocked = proUnlocked
                )

                // The hero shows its own subscribe button only while Pro is locked, so a locked
                // screen offers subscribing both here and in the closing panel.
                ProHero(
                    proUnlocked = proUnlocked,
                    onSubscribe = onSubscribe
                )

                // A strip that states whether access is active, placed before the cards so the
                // lock state is read before any LOCKED label.
                ProAccessStrip(proUnlocked = proUnlocked)

                // chunked(2) on the eight features gives four full rows. A list with an odd count
                // would leave a one-card last row, which is handled below.
                if (wideLayout) {
                    features.chunked(2).forEach { rowFeatures ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // weight(1f) gives each card an equal share of the row width after the
                            // 14 dp gap. Alignment.Top lets cards of different text length keep
                            // their own heights.
                            rowFeatures.forEach { feature ->
                                ProFeatureCard(
                                    feature = feature,
                                    proUnlocked = proUnlocked,
                                    onSubscribe = onSubscribe,
                                    onOpenFeature = onOpenFeature,
                                    modifier = Modifier.weight(1f)
                                )
                            }

                            // Fills the empty second slot, so a lone card keeps half width instead
                            // of stretching across the row. For example, seven features would end
                            // with a one-card row plus this spacer.
                            if (rowFeatures.size == 1) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                } else {
                    // In the narrow layout no modifier is passed, and each card takes full width
                    // from ProPanelCard's fillMaxWidth.
                    features.forEach { feature ->
                        ProFeatureCard(
                            feature = feature,
                            proUnlocked = proUnlocked,
                            onSubscribe = onSubscribe,
                            onOpenFeature = onOpenFeature
                        )
                    }
                }

                // A fixed statement panel that appears in both states, between the cards and the
                // closing panel.
                ProTournamentStatement()

                // Exactly one closing panel appears: the subscription pitch while locked, or the
                // confirmation once Pro access is reported.
                if (!proUnlocked) {
                    ProSubscriptionPanel(onSubscribe = onSubscribe)
                } else {
                    ProUnlockedPanel()
                }

                // This bottom padding adds to the Column's own 12 dp vertical padding at the end
                // of the scroll.
                Text(
                    text = "BUILT FOR PLAYERS. BUILT FOR ROOMS. BUILT FOR THE GAME.",
                    color = ProMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp, bottom = 14.dp)
                )
            }
        }
    }
}

/**
 * Top bar with a back button, the two-tone title and a status chip. It emits its divider as a
 * sibling of the Row, not inside it.
 */
@Composable
private fun ProTopBar(
    onBack: () -> Unit,
    wideLayout: Boolean,
    proUnlocked: Boolean
) {
    // The title Column takes weight(1f), so the back button and status chip keep their natural
    // sizes and the title absorbs the leftover width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Outlined rather than filled, so the back action stays visually quieter than the
        // subscribe and open buttons.
        OutlinedButton(
            onClick = onBack,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Color.White
            ),
            shape = RoundedCornerShape(6.dp),
            border = BorderStroke(1.dp, ProBorder)
        ) {
            Text("BACK")
        }

        Spacer(modifier = Modifier.width(14.dp))

        Column(
            modifier = Modifier.weight(1f)
        ) {
            // The title is split into two Texts so its second half can take the accent color. Both
            // carry the same size expression, and the two must stay in step or the halves will not
            // line up.
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "BILLIARDHUTCH",
                    color = Color.White,
                    fontSize = if (wideLayout) 24.sp else 18.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = " LIVE PRO",
                    color = ProRed,
                    fontSize = if (wideLayout) 24.sp else 18.sp,
                    fontWeight = FontWeight.Black
                )
            }

            // The subtitle appears only in the wide layout, keeping the narrow bar to a single
            // title line beside the buttons.
            if (wideLayout) {
                Text(
                    text = "THE ADVANCED SIDE OF THE PLATFORM",
                    color = ProMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // background comes before padding in the chain, so the chip color fills the padded area
        // around the label. The chip color and label both follow proUnlocked.
        Box(
            modifier = Modifier
                .background(
                    color = if (proUnlocked) Color(0xFF16451E) else ProRedDark,
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Text(
                text = if (proUnlocked) "PRO ACTIVE" else "PRO LOCKED",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black
            )
        }
    }

    // Emitted outside the Row, so it spans the full Column width beneath the whole bar.
    HorizontalDivider(
        modifier = Modifier.padding(top = 10.dp),
        color = ProBorder
    )
}

/**
 * Hero panel with a headline and pitch text. It adds a subscribe button only while Pro is locked.
 */
@Composable
private fun ProHero(
    proUnlocked: Boolean,
    onSubscribe: () -> Unit
) {
    // Overrides both ProPanelCard defaults, using a red border at 65% alpha so the hero stands
    // apart from the plain feature cards.
    ProPanelCard(
        containerColor = Color(0xFF1A1012),
        borderColor = ProRed.copy(alpha = 0.65f)
    ) {
        Text(
            text = "THE OTHER SIDE OF BILLIARDHUTCH LIVE",
            color = ProRed,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.8.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Built for the room. Built for the match.",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "BilliardHutch Live Pro brings streaming, match presentation, tournament operations and player-facing tools into one serious pool platform.",
            color = ProMuted,
            fontSize = 14.sp
        )

        // The spacer sits inside the if, so no empty gap is left under the pitch text once Pro is
        // unlocked.
        if (!proUnlocked) {
            Spacer(modifier = Modifier.height(14.dp))

            Button(
                onClick = onSubscribe,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ProRed,
                    contentColor = Color.White
                ),
                shape = RoundedCornerShape(6.dp)
            ) {
                Text("SUBSCRIBE TO UNLOCK PRO")
            }
        }
    }
}

/**
 * Status strip: the border, container, heading, explanation and right-hand label all switch on the
 * same proUnlocked flag.
 */
@Composable
private fun ProAccessStrip(proUnlocked: Boolean) {
    ProPanelCard(
        containerColor = if (proUnlocked) Color(0xFF101A14) else ProPanel,
        borderColor = if (proUnlocked) ProGreen.copy(alpha = 0.55f) else ProBorder
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the explanation wrap across lines while the one-word status label on
            // the right keeps its width.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = if (proUnlocked) "PRO ACCESS VERIFIED" else "PRO ACCESS",
                    color = if (proUnlocked) ProGreen else Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )

                Spacer(modifier = Modifier.height(4.dp))

                Text(
                    text = if (proUnlocked) {
                        "Premium tools are available on this account."
                    } else {
                        "Premium tools stay locked until Google Play verifies an active Pro purchase."
                    },
                    color = ProMuted,
                    fontSize = 12.sp
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            Text(
                text = if (proUnlocked) "ACTIVE" else "LOCKED",
                color = if (proUnlocked) ProGreen else ProAmber,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}

/**
 * One feature card. It resolves three states (open with Pro, debug test, or locked), which decide
 * the status label, the button style and which callback the button calls.
 */
@Composable
private fun ProFeatureCard(
    feature: ProFeature,
    proUnlocked: Boolean,
    onSubscribe: () -> Unit,
    onOpenFeature: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Debug builds can try these features without a Pro purchase.
    val developmentTestAvailable = BuildConfig.DEBUG &&
        (feature.id == ProFeatureId.MATCH_MODE || feature.id == ProFeatureId.CHIP_TOURNAMENT)

    // Emphasized features get their own container color and an amber border; all other cards use
    // the default panel colors.
    ProPanelCard(
        modifier = modifier,
        containerColor = if (feature.emphasized) Color(0xFF1B1710) else ProPanel,
        borderColor = if (feature.emphasized) ProAmber.copy(alpha = 0.65f) else ProBorder
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With SpaceBetween the badge sits at the left and the status label at the right. When
            // badge is null, the weighted spacer still pushes the label to the right edge.
            if (feature.badge != null) {
                Text(
                    text = feature.badge,
                    color = ProAmber,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.8.sp
                )
            } else {
                Spacer(modifier = Modifier.weight(1f))
            }

            Spacer(modifier = Modifier.width(8.dp))

            // Order matters in both whens. Pro access wins over the debug test, so a debug build
            // with Pro shows OPEN for MATCH_MODE, not DEV TEST. The color when follows the same
            // precedence.
            Text(
                text = when {
                    proUnlocked -> "OPEN"
                    developmentTestAvailable -> "DEV TEST"
                    else -> "LOCKED"
                },
                color = when {
                    proUnlocked -> ProGreen
                    developmentTestAvailable -> ProAmber
                    else -> ProMuted
                },
                fontSize = 10.sp,
                fontWeight = FontWeight.Black
            )
        }

        Spacer(modifier = Modifier.height(7.dp))

        Text(
            text = feature.title,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Black
        )

        Spacer(modifier = Modifier.height(7.dp))

        Text(
            text = feature.description,
            color = ProMuted,
            fontSize = 13.sp
        )

        // The tag grid and its top spacer appear only for features that carry tags, so plain cards
        // go straight from the description to the button.
        if (feature.tags.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))

            // Tags are laid two per row. With four tags, chunked(2) yields rows 0 and 1 and
            // lastIndex is 1, so the 8 dp gap is added only after row 0 and none after the last
            // row.
            feature.tags.chunked(2).forEachIndexed { index, tags ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    tags.forEach { tag ->
                        ProMiniTag(
                            text = tag,
                            modifier = Modifier.weight(1f)
                        )
                    }

                    // The same half-width trick as the feature rows: three tags would end with one
                    // tag beside a weighted spacer.
                    if (tags.size == 1) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }

                if (index < feature.tags.chunked(2).lastIndex) {
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Locked means neither Pro access nor a debug test feature, and only then does the button
        // route to onSubscribe. Otherwise the filled button passes the id's name string to
        // onOpenFeature, so receivers must match on that name.
        if (!proUnlocked && !developmentTestAvailable) {
            OutlinedButton(
                onClick = onSubscribe,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color.White
                ),
                shape = RoundedCornerShape(6.dp),
                border = BorderStroke(1.dp, if (feature.emphasized) ProAmber else ProBorder)
            ) {
                Text("REQUIRES BILLIARDHUTCH LIVE PRO")
            }
        } else {
            Button(
                onClick = { onOpenFeature(feature.id.name) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (developmentTestAvailable && !proUnlocked) {
                        ProAmber
                    } else {
                        Color(0xFF252B31)
                    },
                    contentColor = if (developmentTestAvailable && !proUnlocked) {
                        Color.Black
                    } else {
                        Color.White
                    }
                ),
                shape = RoundedCornerShape(6.dp)
            ) {
                // Test features get their own label chosen by id. With Pro active, the generic
                // OPEN label plus the title is used for every feature, including the test-eligible
                // ones.
                Text(
                    text = when {
                        developmentTestAvailable && !proUnlocked -> when (feature.id) {
                            ProFeatureId.MATCH_MODE -> "TEST PRO MATCH MODE"
                            ProFeatureId.CHIP_TOURNAMENT -> "TEST VISUAL CHIP TOURNAMENT"
                            else -> "DEV TEST"
                        }
                        else -> "OPEN ${feature.title}"
                    },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * Small tag label. The caller's modifier comes first in the chain, so a Row weight applies before
 * the background and padding.
 */
@Composable
private fun ProMiniTag(
    text: String,
    modifier: Modifier = Modifier
) {
    // The 8 dp padding sits inside the background, and Alignment.Center centers short tag text
    // within the weighted slot.
    Box(
        modifier = modifier
            .background(
                color = ProRaisedPanel,
                shape = RoundedCornerShape(5.dp)
            )
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Static panel with no inputs, shown in both the locked and unlocked states.
 */
@Composable
private fun ProTournamentStatement() {
    ProPanelCard(
        containerColor = Color(0xFF101A14),
        borderColor = ProGreen.copy(alpha = 0.5f)
    ) {
        Text(
            text = "SERIOUS GAMES NEED SERIOUS PRESENTATION.",
            color = ProGreen,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.8.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "PRO MATCH MODE brings the player names, countdowns, score, winner flow, event branding and Live TV promotion into one package.",
            color = Color.White,
            fontSize = 15.sp
        )
    }
}

/**
 * Closing pitch shown only while locked. Its button calls the same onSubscribe as the hero and the
 * locked cards.
 */
@Composable
private fun ProSubscriptionPanel(onSubscribe: () -> Unit) {
    ProPanelCard(
        containerColor = Color(0xFF1A1012),
        borderColor = ProRed.copy(alpha = 0.7f)
    ) {
        Text(
            text = "UNLOCK BILLIARDHUTCH LIVE PRO",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black
        )

        Spacer(modifier = Modifier.height(6.dp))

        Text(
            text = "Pro will be unlocked by a verified Google Play purchase. The app is already structured so purchase state controls the premium tools in one place.",
            color = ProMuted,
            fontSize = 13.sp
        )

        Spacer(modifier = Modifier.height(14.dp))

        Button(
            onClick = onSubscribe,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = ProRed,
                contentColor = Color.White
            ),
            shape = RoundedCornerShape(6.dp)
        ) {
            Text("SUBSCRIBE TO BILLIARDHUTCH LIVE PRO")
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Google Play Billing is intentionally not simulated in this checkpoint.",
            color = ProMuted,
            fontSize = 11.sp
        )
    }
}

/**
 * Closing confirmation shown in place of the subscription panel once proUnlocked is true. It has
 * no actions.
 */
@Composable
private fun ProUnlockedPanel() {
    ProPanelCard(
        containerColor = Color(0xFF101A14),
        borderColor = ProGreen.copy(alpha = 0.7f)
    ) {
        Text(
            text = "PRO TOOLS ARE AVAILABLE",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black
        )

        Spacer(modifier = Modifier.height(6.dp))

        Text(
            text = "PRO MATCH MODE and future premium Live sessions can now be started from the Live hub.",
            color = ProMuted,
            fontSize = 13.sp
        )
    }
}

/**
 * Shared frame for the panels. The card is flat (zero elevation), so only the 1 dp border outlines
 * it, and it has 16 dp inner padding. content runs in a ColumnScope, so callers stack children
 * vertically and use Spacer heights for gaps.
 */
@Composable
private fun ProPanelCard(
    modifier: Modifier = Modifier,
    containerColor: Color = ProPanel,
    borderColor: Color = ProBorder,
    content: @Composable ColumnScope.() -> Unit
) {
    // fillMaxWidth is appended to the caller's modifier, after any weight a Row passed in, so a
    // weighted card fills its share and an unweighted one fills the parent.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, borderColor),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // The padding is on the inner Column, so the border hugs the card edge while the content
        // sits 16 dp inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            content = content
        )
    }
}
