/*
 * Fetches pages of live broadcasts through BilliardHutchLiveNowClient and shows them as cards,
 * with separate loading, error, not-activated and empty states. All screen state sits in
 * remembered MutableState holders inside BilliardHutchLiveNowScreen. The refresh routine marks
 * loading, requests the current page with a fixed page size, and writes the payload fields back
 * from the callback. Paging clears the list before reloading, and tapping a card swaps the whole
 * screen for the player, whose close callback clears the selection and reloads. The private
 * composables below only render the values and callbacks passed to them.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talnetor.ui.components.BhLivePill
import com.talnetor.ui.components.BhOutlineButton
import com.talnetor.ui.components.BhPrimaryButton
import com.talnetor.ui.theme.BhColors
import com.talnetor.ui.theme.BhType

/**
 * Sent as the limit on every request, so each page asks for at most 12 streams.
 */
private const val LIVE_TV_PAGE_SIZE = 12

/**
 * Screen-local aliases for theme colors, so the composables below refer to one consistent set of
 * names.
 */
private val LiveNowBackground = BhColors.bg
private val LiveNowPanel = BhColors.surface
private val LiveNowBorder = BhColors.stroke
private val LiveNowAccent = BhColors.brand
private val LiveNowGold = BhColors.gold
private val LiveNowText = BhColors.textPrimary
private val LiveNowMuted = BhColors.textMuted
private val LiveNowRed = BhColors.live

@Composable
fun BilliardHutchLiveNowScreen() {
    // remember keeps a single client instance across recompositions; the state holders below
    // likewise persist while the screen stays composed.
    val client = remember { BilliardHutchLiveNowClient() }
    val scrollState = rememberScrollState()
    // Starts true so the first frame shows the spinner before the initial refresh has been
    // launched.
    val loading = remember { mutableStateOf(true) }
    // Defaults to true so the not-activated card cannot appear before the first response has said
    // otherwise.
    val configured = remember { mutableStateOf(true) }
    // Pages are 1-based, and moveToPage rejects anything below 1.
    val currentPage = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val streams = remember { mutableStateOf<List<BilliardHutchLiveNowStream>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val selectedStream = remember { mutableStateOf<BilliardHutchLiveNowStream?>(null) }

    // Requests whatever currentPage holds. On failure only the error text is set, so streams,
    // configured and hasMore keep their previous values, but the error branch below still takes
    // priority in the display.
    fun refresh() {
        loading.value = true
        errorMessage.value = null

        client.loadLiveStreams(page = currentPage.value, limit = LIVE_TV_PAGE_SIZE) { payload, error ->
            loading.value = false
            if (payload == null) {
                // A null error from the client falls back to a generic message, so the error card
                // never shows blank text.
                errorMessage.value = error ?: "Unable to load live matches."
            } else {
                configured.value = payload.configured
                // The page echoed by the server replaces the requested one, so the headings and
                // the pager follow the page that actually came back.
                currentPage.value = payload.page
                hasMore.value = payload.hasMore
                streams.value = payload.streams
            }
        }
    }

    fun moveToPage(page: Int) {
        // Blocks a second request while one is in flight and rejects page 0; for example, Previous
        // on page 1 would call moveToPage(0) and return here.
        if (loading.value || page < 1) return
        currentPage.value = page
        // Clearing the list first means a failed page load leaves no stale cards from the old page
        // behind the error card.
        streams.value = emptyList()
        refresh()
    }

    // The Unit key makes this run once, when the screen first enters composition.
    LaunchedEffect(Unit) {
        refresh()
    }

    // Jump back to the top whenever the page number changes.
    LaunchedEffect(currentPage.value) {
        // Runs each time currentPage changes; the scroll is skipped if a request is still marked
        // as loading when the effect starts.
        if (!loading.value) {
            scrollState.animateScrollTo(0)
        }
    }

    // While a stream is selected, the player replaces the entire list screen. Its close callback
    // clears the selection and reloads the same page, so streams that ended in the meantime drop
    // out.
    selectedStream.value?.let { stream ->
        BilliardHutchLivePlayerScreen(stream = stream) {
            selectedStream.value = null
            refresh()
        }
        // Early return from the composable, so nothing below is emitted. scrollState was
        // remembered above this point, so it stays in composition while the player is shown.
        return
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = LiveNowBackground,
    ) {
        // The insets and padding come after verticalScroll, so they apply inside the scrolling
        // content and scroll with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "BILLIARDHUTCH LIVE TV",
                color = LiveNowText,
                style = BhType.title.copy(fontSize = 30.sp, lineHeight = 34.sp),
            )
            Text(
                text = "Real broadcasts that are live right now.",
                color = LiveNowMuted,
                style = BhType.body,
            )

            // Disabled while a request runs. It reloads the current page without clearing the
            // shown streams first.
            BhOutlineButton(
                text = if (loading.value) "CHECKING LIVE MATCHES…" else "REFRESH LIVE MATCHES",
                onClick = ::refresh,
                enabled = !loading.value,
            )

            // Branch order decides what wins. Loading beats everything, then an error, then an
            // unconfigured provider, then an empty list. A failed reload after a good one
            // therefore shows the error card even though old streams remain in state.
            when {
                loading.value -> {
                    Spacer(Modifier.height(18.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = LiveNowAccent,
                    )
                    Text(
                        text = "Looking for active BilliardHutch broadcasts on page ${currentPage.value}…",
                        modifier = Modifier.fillMaxWidth(),
                        color = LiveNowMuted,
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                errorMessage.value != null -> LiveNowMessageCard(
                    title = "LIVE TV COULD NOT LOAD",
                    message = errorMessage.value.orEmpty(),
                    accent = LiveNowRed,
                )

                !configured.value -> LiveNowMessageCard(
                    title = "DIRECT LIVE VIDEO IS NOT ACTIVATED YET",
                    message = "The app is ready, but the live-video provider still needs to be activated on the BilliardHutch website.",
                    accent = LiveNowGold,
                )

                // A page above 1 that comes back empty is worded as running out of matches, rather
                // than as nothing being live.
                streams.value.isEmpty() -> LiveNowMessageCard(
                    title = if (currentPage.value > 1) {
                        "NO MORE LIVE MATCHES ON PAGE ${currentPage.value}"
                    } else {
                        "NO MATCHES ARE LIVE RIGHT NOW"
                    },
                    message = if (currentPage.value > 1) {
                        "A match may have ended since this page loaded. Use PREVIOUS MATCHES to go back."
                    } else {
                        "When a BilliardHutch broadcaster goes live, the match will appear here automatically."
                    },
                    accent = LiveNowAccent,
                )

                else -> {
                    // The count picks singular or plural; for example, one stream on page 2 reads
                    // "PAGE 2 • 1 LIVE MATCH".
                    Text(
                        text = "PAGE ${currentPage.value} • ${streams.value.size} LIVE ${if (streams.value.size == 1) "MATCH" else "MATCHES"}",
                        color = LiveNowAccent,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // Each card's onWatch captures its own stream. Setting selectedStream triggers
                    // the early return to the player on the next recomposition.
                    streams.value.forEach { stream ->
                        LiveNowStreamCard(
                            stream = stream,
                            onWatch = { selectedStream.value = stream },
                        )
                    }
                }
            }

            // The pager shows only after loading, only when the provider is configured, and only
            // if there is somewhere to go. For example, page 1 with hasMore false hides it. It can
            // appear next to the error card.
            if (!loading.value && configured.value && (currentPage.value > 1 || hasMore.value)) {
                LiveNowPager(
                    page = currentPage.value,
                    hasMore = hasMore.value,
                    onPrevious = { moveToPage(currentPage.value - 1) },
                    onNext = { moveToPage(currentPage.value + 1) },
                )
            }
        }
    }
}

/**
 * A stateless pager. Its buttons are enabled from page and hasMore, and both callbacks route to
 * moveToPage, which repeats the loading and page checks.
 */
@Composable
private fun LiveNowPager(
    page: Int,
    hasMore: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LiveNowPanel),
        border = BorderStroke(1.dp, LiveNowBorder),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "LIVE TV PAGE $page",
                color = LiveNowMuted,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled on page 1, so the back arrow never requests page 0.
                OutlinedButton(
                    onClick = onPrevious,
                    modifier = Modifier
                        .weight(1f)
                        .height(66.dp),
                    enabled = page > 1,
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, LiveNowAccent),
                ) {
                    Text(
                        text = "◀",
                        color = LiveNowText,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                }
                // Enabled only when the last response reported hasMore. Explicit disabled colors
                // keep the filled button readable when it is off.
                Button(
                    onClick = onNext,
                    modifier = Modifier
                        .weight(1f)
                        .height(66.dp),
                    enabled = hasMore,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LiveNowAccent,
                        contentColor = BhColors.onBrand,
                        disabledContainerColor = BhColors.surfaceRaised,
                        disabledContentColor = BhColors.textMuted,
                    ),
                ) {
                    Text(
                        text = "▶",
                        color = BhColors.onBrand,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * The accent color is used for both the border and the title, which is how the error, gold and
 * brand variants differ.
 */
@Composable
private fun LiveNowMessageCard(
    title: String,
    message: String,
    accent: Color,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LiveNowPanel),
        border = BorderStroke(1.dp, accent),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = title,
                color = accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = message,
                color = LiveNowText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Renders one stream. The viewer model is rebuilt only when the stream argument changes by
 * equality, not on every recomposition.
 */
@Composable
private fun LiveNowStreamCard(
    stream: BilliardHutchLiveNowStream,
    onWatch: () -> Unit,
) {
    val viewerModel = remember(stream) {
        LiveMatchViewerModel.from(stream)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = LiveNowPanel),
        border = BorderStroke(
            width = if (viewerModel.isOfficialMatch) 1.5.dp else 1.dp,
            color = if (viewerModel.isOfficialMatch) LiveNowAccent else LiveNowBorder,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The viewer status picks the badge: the live pill for LIVE, and a colored text
                // label for each other status.
                when (viewerModel.status) {
                    LiveViewerStatus.LIVE -> BhLivePill()
                    LiveViewerStatus.TEST -> Text("TEST STREAM", color = LiveNowGold, style = BhType.label)
                    LiveViewerStatus.ENDED -> Text("ENDED", color = LiveNowMuted, style = BhType.label)
                    LiveViewerStatus.FINAL -> Text("FINAL", color = LiveNowGold, style = BhType.label)
                }
                Text(
                    text = if (stream.kind == "tournament") "TOURNAMENT" else "MATCH",
                    color = LiveNowMuted,
                    style = BhType.label,
                )
            }

            // The source block appears only when the model has an official source label, and the
            // match id is shown only inside that block.
            viewerModel.officialSourceLabel?.let { sourceLabel ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = sourceLabel,
                        color = LiveNowAccent,
                        style = BhType.label.copy(fontSize = 14.sp),
                    )
                    viewerModel.matchIdLabel?.let { idLabel ->
                        Text(
                            text = idLabel,
                            color = LiveNowMuted,
                            style = BhType.label,
                        )
                    }
                }
            }

            Text(
                text = viewerModel.title,
                color = LiveNowText,
                style = BhType.title.copy(fontSize = 22.sp, lineHeight = 26.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "${viewerModel.playerOne.name}  vs  ${viewerModel.playerTwo.name}",
                color = LiveNowText,
                style = BhType.body.copy(fontSize = 19.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // listOfNotNull drops missing labels. For example, game "9-Ball", null race and table
            // "T3" give "9-Ball  •  T3". With all three null, the row is omitted.
            val subtitle = listOfNotNull(viewerModel.gameLabel, viewerModel.raceLabel, viewerModel.tableLabel)
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle.joinToString("  •  "),
                    color = LiveNowMuted,
                    style = BhType.label.copy(fontSize = 14.sp),
                )
            }

            // Hands the tap to the caller's onWatch, which selects this stream for the player.
            BhPrimaryButton(text = "WATCH NOW", onClick = onWatch, large = true)
        }
    }
}
