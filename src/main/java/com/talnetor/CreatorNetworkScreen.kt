/*
 * Compose screen for finding pool creator channels, running one's own channel and broadcasts,
 * following creators and handling inquiries. A `mode` value picks one panel, and `show` switches
 * panels and clears the shared message. Account state comes from one listener. The signed-in uid
 * drives listeners for my channel and my inbox, whose states are passed down into the panels. Each
 * panel calls the repository with a callback and reports either the returned error or a success
 * text through `onMessage`, which sets the single message line at the top. The small private
 * helpers at the end give fields, buttons, choices and cards one look.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talnetor.ui.theme.BhColors
import com.talnetor.ui.theme.BhType
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Creator network: discover channels by place, run my channel and its upcoming broadcasts, follow
 * creators, send booking or sponsor inquiries and decide the ones in my inbox. Every refusal from
 * [CreatorNetworkRepository] or [CreatorNetworkContract] is shown as the screen's message.
 */
@Composable
fun CreatorNetworkScreen(onBack: () -> Unit) {
    // Remembered, so recomposition reuses the same repositories and their listeners.
    val repository = remember { CreatorNetworkRepository() }
    val accountRepository = remember { BilliardHutchCloudRepository() }
    var accountState by remember { mutableStateOf<CloudAccountState>(CloudAccountState.Loading) }
    // Starts at HOME. CHANNEL is only reached from DISCOVER, after `openedChannel` has been set.
    var mode by remember { mutableStateOf(CreatorNetworkMode.HOME) }
    var myChannel by remember { mutableStateOf(CreatorChannelState()) }
    var inbox by remember { mutableStateOf(CreatorInboxState()) }
    var openedChannel by remember { mutableStateOf<CreatorChannelRecord?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Null unless signed in. The `when` below renders no panel without it, so every panel gets a
    // non-null session.
    val session = (accountState as? CloudAccountState.SignedIn)?.session

    // The account listener lives as long as the screen.
    DisposableEffect(accountRepository) {
        CreatorNetworkScreenDisposeEffect(accountRepository.observeAccount { accountState = it })
    }
    // Keyed on the signed-in uid, so my channel and inbox listeners follow the account.
    DisposableEffect(session?.uid) {
        CreatorNetworkScreenListenerDispose(
            repository.observeMyChannel { myChannel = it },
            repository.observeInbox { inbox = it }
        )
    }

    // Clears the message first, so one panel's result doesn't carry over into the next.
    fun show(next: CreatorNetworkMode) {
        message = null
        mode = next
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("CREATOR NETWORK", color = BhColors.textPrimary, style = BhType.title)
        // CHANNEL goes back to DISCOVER, where it was opened from, and every other panel goes back
        // to HOME. From HOME the screen itself is left.
        OutlinedButton(onClick = {
            when (mode) {
                CreatorNetworkMode.HOME -> onBack()
                CreatorNetworkMode.CHANNEL -> show(CreatorNetworkMode.DISCOVER)
                else -> show(CreatorNetworkMode.HOME)
            }
        }) { Text("← BACK") }
        message?.let { CreatorNotice(it, BhColors.gold) }

        when {
            // Loading is checked before the session, so a signed-in user never sees "SIGN IN
            // REQUIRED" while account state is still loading.
            accountState is CloudAccountState.Loading -> CircularProgressIndicator(color = BhColors.brand)
            session == null -> CreatorNotice("SIGN IN REQUIRED", BhColors.gold)
            mode == CreatorNetworkMode.HOME -> {
                Text("Find pool creators near you, run your own channel and answer booking or sponsor inquiries.", color = BhColors.textMuted, style = BhType.body)
                CreatorButton("DISCOVER CHANNELS") { show(CreatorNetworkMode.DISCOVER) }
                CreatorButton(if (myChannel.channel == null) "CREATE MY CHANNEL" else "MY CHANNEL") { show(CreatorNetworkMode.MY_CHANNEL) }
                // Counts only PENDING inquiries in the inbox listener's current list. For example,
                // two pending and one accepted gives "INBOX (2 PENDING)".
                CreatorButton("INBOX (${inbox.inquiries.count { it.status == CreatorInquiryStatus.PENDING }} PENDING)") { show(CreatorNetworkMode.INBOX) }
            }
            // Opening a channel stores it before switching mode, so the CHANNEL branch has a
            // record to show.
            mode == CreatorNetworkMode.DISCOVER -> CreatorDiscoverPanel(repository, session, onMessage = { message = it }) {
                openedChannel = it
                show(CreatorNetworkMode.CHANNEL)
            }
            // If no channel was stored, this branch renders nothing.
            mode == CreatorNetworkMode.CHANNEL -> openedChannel?.let { channel ->
                CreatorChannelPanel(repository, session, channel) { message = it }
            }
            mode == CreatorNetworkMode.MY_CHANNEL -> CreatorMyChannelPanel(repository, session, myChannel) { message = it }
            mode == CreatorNetworkMode.INBOX -> CreatorInboxPanel(repository, inbox) { message = it }
        }
    }
}

@Composable
private fun CreatorDiscoverPanel(
    repository: CreatorNetworkRepository,
    session: CloudAccountSession,
    onMessage: (String?) -> Unit,
    onOpen: (CreatorChannelRecord) -> Unit
) {
    // The search location starts from the account's country and region. Plain `remember`, so the
    // inputs are lost when the panel leaves composition on a mode change.
    var country by remember { mutableStateOf(session.countryCode.orEmpty()) }
    var region by remember { mutableStateOf(session.regionCode.orEmpty()) }
    var city by remember { mutableStateOf("") }
    var directory by remember { mutableStateOf(CreatorDirectoryState()) }
    var searched by remember { mutableStateOf(false) }

    CreatorField("Country code", country) { country = it }
    CreatorField("State / Region", region) { region = it }
    CreatorField("City (optional)", city) { city = it }
    // Sets only the loading flag and keeps the old results until the callback replaces the whole
    // state.
    CreatorButton(if (directory.loading) "SEARCHING…" else "SEARCH CHANNELS") {
        directory = directory.copy(loading = true)
        repository.search(CreatorNetworkQuery(country, region, city)) {
            directory = it
            // Separates "never searched" from "searched and found nothing", so the empty notice
            // doesn't show before the first search.
            searched = true
            // A null error clears any earlier message on the screen.
            onMessage(it.errorMessage)
        }
    }
    // Shown only after a search that returned no channels and no error.
    if (searched && directory.errorMessage == null && directory.channels.isEmpty()) {
        CreatorNotice("NO CREATOR CHANNELS FOUND HERE YET", BhColors.brand)
    }
    directory.channels.forEach { channel ->
        CreatorCard {
            Text(channel.channelName, color = BhColors.textPrimary, style = BhType.title)
            Text("${channel.displayName} • ${channel.city}, ${channel.regionCode} ${channel.countryCode}", color = BhColors.textMuted, style = BhType.body)
            Text("${channel.matchesStreamed} MATCHES • ${channel.watchHours} WATCH HOURS • ${channel.followerCount} FOLLOWERS", color = BhColors.brand, style = BhType.label)
            CreatorButton("OPEN ${channel.channelName}") { onOpen(channel) }
        }
    }
}

@Composable
private fun CreatorChannelPanel(
    repository: CreatorNetworkRepository,
    session: CloudAccountSession,
    channel: CreatorChannelRecord,
    onMessage: (String?) -> Unit
) {
    // Starts as not following and stays that way until `isFollowing` answers.
    var following by remember { mutableStateOf(false) }
    var broadcasts by remember { mutableStateOf(CreatorBroadcastState(loading = true)) }
    // Defaults to BOOKING unless only sponsorships are open. For example, bookingOpen false and
    // sponsorOpen true give SPONSOR. With both false it is BOOKING, but the inquiry form is
    // hidden.
    var type by remember { mutableStateOf(if (channel.bookingOpen || !channel.sponsorOpen) CreatorInquiryType.BOOKING else CreatorInquiryType.SPONSOR) }
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }

    // Keyed on the creator uid, so opening another channel asks again for follow state and
    // broadcasts.
    LaunchedEffect(channel.creatorUid) {
        // Takes the returned value even when an error is reported, and shows that error as the
        // message.
        repository.isFollowing(channel.creatorUid) { value, error -> following = value; if (error != null) onMessage(error) }
        repository.loadUpcomingBroadcasts(channel.creatorUid) { broadcasts = it }
    }

    CreatorCard {
        Text(channel.channelName, color = BhColors.textPrimary, style = BhType.title)
        Text("${channel.displayName} • ${channel.creatorPlayerId}", color = BhColors.brand, style = BhType.label)
        Text("${channel.city}, ${channel.regionCode} ${channel.countryCode}", color = BhColors.textMuted, style = BhType.body)
        if (channel.bio.isNotBlank()) Text(channel.bio, color = BhColors.textPrimary, style = BhType.body)
        if (channel.topVenues.isNotEmpty()) Text("TOP VENUES • ${channel.topVenues.joinToString(" • ")}", color = BhColors.textMuted, style = BhType.label)
        Text("${channel.matchesStreamed} MATCHES • ${channel.watchHours} WATCH HOURS • ${channel.followerCount} FOLLOWERS", color = BhColors.brand, style = BhType.label)
        CreatorButton(if (following) "UNFOLLOW" else "FOLLOW") {
            // Captures the state at click time, so the callback flips relative to what was shown
            // and the message names the action taken. On failure the state is left as it was.
            val wasFollowing = following
            val done: (String?) -> Unit = { error ->
                if (error == null) following = !wasFollowing
                onMessage(error ?: if (wasFollowing) "UNFOLLOWED ${channel.channelName}" else "FOLLOWING ${channel.channelName}")
            }
            if (wasFollowing) repository.unfollow(channel.creatorUid, done) else repository.follow(channel.creatorUid, done)
        }
    }

    Text("UPCOMING BROADCASTS", color = BhColors.brand, style = BhType.label)
    CreatorBroadcastList(broadcasts, onDelete = null)

    // BOOKING is offered when bookingOpen is set. Every other inquiry type depends on sponsorOpen.
    val openTypes = CreatorInquiryType.entries.filter { if (it == CreatorInquiryType.BOOKING) channel.bookingOpen else channel.sponsorOpen }
    if (openTypes.isEmpty()) {
        CreatorNotice("THIS CREATOR IS NOT TAKING INQUIRIES", BhColors.textMuted)
    } else {
        Text("SEND AN INQUIRY", color = BhColors.brand, style = BhType.label)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            openTypes.forEach { option ->
                CreatorChoice(option.name, option == type) { type = option }
            }
        }
        CreatorField("Inquiry title", title) { title = it }
        CreatorField("Message", body, singleLine = false) { body = it }
        // Uses the session's player ID and display name, or blank text when they are missing.
        CreatorButton("SEND ${type.name} INQUIRY") {
            repository.sendInquiry(CreatorInquiryInput(channel.creatorUid, type, session.playerId.orEmpty(), session.displayName.orEmpty(), title, body)) { error ->
                if (error == null) { title = ""; body = "" }
                onMessage(error ?: "${type.name} INQUIRY SENT")
            }
        }
    }
}

@Composable
private fun CreatorMyChannelPanel(
    repository: CreatorNetworkRepository,
    session: CloudAccountSession,
    state: CreatorChannelState,
    onMessage: (String?) -> Unit
) {
    // Returns early while loading, so the form keys below are never taken from an unloaded state.
    if (state.loading) { CircularProgressIndicator(color = BhColors.brand); return }
    state.errorMessage?.let { CreatorNotice(it, BhColors.live) }
    val channel = state.channel
    // The form restarts from the stored channel whenever a new version of it arrives.
    val key = channel?.updatedAtMillis
    // With no channel yet, the name and bio start blank and display name and location come from
    // the account. Booking, sponsors and active all default to true.
    var channelName by remember(key) { mutableStateOf(channel?.channelName.orEmpty()) }
    var displayName by remember(key) { mutableStateOf(channel?.displayName ?: session.displayName.orEmpty()) }
    var city by remember(key) { mutableStateOf(channel?.city ?: session.city.orEmpty()) }
    var region by remember(key) { mutableStateOf(channel?.regionCode ?: session.regionCode.orEmpty()) }
    var country by remember(key) { mutableStateOf(channel?.countryCode ?: session.countryCode.orEmpty()) }
    var bio by remember(key) { mutableStateOf(channel?.bio.orEmpty()) }
    var venues by remember(key) { mutableStateOf(channel?.topVenues.orEmpty().joinToString(", ")) }
    var bookingOpen by remember(key) { mutableStateOf(channel?.bookingOpen ?: true) }
    var sponsorOpen by remember(key) { mutableStateOf(channel?.sponsorOpen ?: true) }
    var active by remember(key) { mutableStateOf(channel?.active ?: true) }

    Text(if (channel == null) "CREATE MY CHANNEL" else "EDIT MY CHANNEL", color = BhColors.brand, style = BhType.label)
    Text("Creator ID • ${session.playerId?.takeIf { it.isNotBlank() } ?: "NOT ISSUED YET"}", color = BhColors.textMuted, style = BhType.body)
    CreatorField("Channel name", channelName) { channelName = it }
    CreatorField("Creator display name", displayName) { displayName = it }
    CreatorField("City", city) { city = it }
    CreatorField("State / Region", region) { region = it }
    CreatorField("Country code", country) { country = it }
    CreatorField("Bio", bio, singleLine = false) { bio = it }
    CreatorField("Top venues (comma separated)", venues) { venues = it }
    CreatorCheck("OPEN FOR BOOKINGS", bookingOpen) { bookingOpen = it }
    CreatorCheck("OPEN FOR SPONSORS", sponsorOpen) { sponsorOpen = it }
    CreatorCheck("CHANNEL ACTIVE", active) { active = it }
    CreatorButton("SAVE CHANNEL") {
        // Venues are split on commas, trimmed and emptied entries dropped. For example, "Hall A, ,
        // Club B " becomes [Hall A, Club B].
        val input = CreatorChannelInput(channelName, displayName, city, region, country, bio, venues.split(',').map { it.trim() }.filter { it.isNotEmpty() }, bookingOpen, sponsorOpen, active)
        // Saved under the session's player ID, or blank if none has been issued. The form
        // refreshes once the stored channel comes back with a new updatedAtMillis.
        repository.saveMyChannel(session.playerId.orEmpty(), input) { error -> onMessage(error ?: "CHANNEL SAVED") }
    }

    // Broadcasts are keyed by the channel's creator uid, so they appear only once a channel
    // exists.
    if (channel != null) CreatorMyBroadcasts(repository, channel, onMessage)
}

@Composable
private fun CreatorMyBroadcasts(
    repository: CreatorNetworkRepository,
    channel: CreatorChannelRecord,
    onMessage: (String?) -> Unit
) {
    // Plain `remember`: city and region start from the channel when it is first shown and are not
    // reset when the channel later changes.
    var broadcasts by remember { mutableStateOf(CreatorBroadcastState(loading = true)) }
    var title by remember { mutableStateOf("") }
    var venue by remember { mutableStateOf("") }
    var city by remember { mutableStateOf(channel.city) }
    var region by remember { mutableStateOf(channel.regionCode) }
    var startsAt by remember { mutableStateOf("") }
    // Starts with the device's zone ID. Any valid ID typed in is used to convert the start time.
    var timeZone by remember { mutableStateOf(ZoneId.systemDefault().id) }
    var source by remember { mutableStateOf(CreatorBroadcastSource.OTHER) }

    // Loads the list again. It is called on first show and after every successful delete or
    // schedule, because this list has no listener.
    fun reload() = repository.loadUpcomingBroadcasts(channel.creatorUid) { broadcasts = it }
    LaunchedEffect(channel.creatorUid) { reload() }

    Text("MY UPCOMING BROADCASTS", color = BhColors.brand, style = BhType.label)
    // Each card's DELETE button removes that broadcast. The list is reloaded only when the removal
    // succeeds.
    CreatorBroadcastList(broadcasts) { broadcast ->
        repository.deleteBroadcast(broadcast.broadcastId) { error ->
            onMessage(error ?: "BROADCAST REMOVED")
            if (error == null) reload()
        }
    }
    Text("SCHEDULE A BROADCAST", color = BhColors.brand, style = BhType.label)
    CreatorField("Broadcast title", title) { title = it }
    CreatorField("Venue", venue) { venue = it }
    CreatorField("City", city) { city = it }
    CreatorField("State / Region", region) { region = it }
    CreatorField("Starts (YYYY-MM-DD HH:MM)", startsAt) { startsAt = it }
    CreatorField("Time zone", timeZone) { timeZone = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CreatorBroadcastSource.entries.forEach { option -> CreatorChoice(option.name, option == source) { source = option } }
    }
    CreatorButton("SCHEDULE BROADCAST") {
        // Text that is not a date and time becomes 0, which the contract refuses as not upcoming.
        val zone = runCatching { ZoneId.of(timeZone.trim()) }.getOrDefault(ZoneId.systemDefault())
        // The space is swapped for 'T' to match ISO local date-time parsing, so seconds are
        // optional and the time is read in the resolved zone.
        val millis = runCatching { LocalDateTime.parse(startsAt.trim().replace(' ', 'T')).atZone(zone).toInstant().toEpochMilli() }.getOrDefault(0L)
        // The record keeps the zone text as typed. The list resolves it again when showing the
        // start time.
        repository.scheduleBroadcast(CreatorBroadcastInput(title, venue, city, region, millis, timeZone, source)) { error ->
            onMessage(error ?: "BROADCAST SCHEDULED")
            // Title and start time are cleared, while venue, place, zone and source stay for
            // scheduling the next broadcast.
            if (error == null) { title = ""; startsAt = ""; reload() }
        }
    }
}

@Composable
private fun CreatorInboxPanel(
    repository: CreatorNetworkRepository,
    state: CreatorInboxState,
    onMessage: (String?) -> Unit
) {
    // The error is shown above the list. With an error and no inquiries, only the error notice
    // appears.
    state.errorMessage?.let { CreatorNotice(it, BhColors.live) }
    when {
        state.loading -> CircularProgressIndicator(color = BhColors.brand)
        state.inquiries.isEmpty() && state.errorMessage == null -> CreatorNotice("NO INQUIRIES YET", BhColors.textMuted)
        else -> state.inquiries.forEach { inquiry ->
            CreatorCard {
                Text("${inquiry.type.name} • ${inquiry.status.name}", color = BhColors.brand, style = BhType.label)
                Text(inquiry.title, color = BhColors.textPrimary, style = BhType.title)
                Text("FROM ${inquiry.requesterDisplayName} • ${inquiry.requesterPlayerId}", color = BhColors.textMuted, style = BhType.label)
                Text(inquiry.message, color = BhColors.textPrimary, style = BhType.body)
                // Decision buttons appear only for statuses the contract lets the creator decide.
                // The new status shows once the inbox listener delivers it.
                if (CreatorNetworkContract.canDecide(inquiry.status)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each pair maps the status to write to its button label. The buttons are
                        // never drawn as selected.
                        listOf(CreatorInquiryStatus.ACCEPTED to "ACCEPT", CreatorInquiryStatus.DECLINED to "DECLINE").forEach { (status, label) ->
                            CreatorChoice(label, false) {
                                repository.decideInquiry(inquiry.requestId, status) { error -> onMessage(error ?: "INQUIRY ${status.name}") }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CreatorBroadcastList(state: CreatorBroadcastState, onDelete: ((CreatorBroadcastRecord) -> Unit)?) {
    when {
        state.loading -> CircularProgressIndicator(color = BhColors.brand)
        state.errorMessage != null -> CreatorNotice(state.errorMessage, BhColors.live)
        state.broadcasts.isEmpty() -> CreatorNotice("NO UPCOMING BROADCASTS", BhColors.textMuted)
        else -> state.broadcasts.forEach { broadcast ->
            CreatorCard {
                Text(broadcast.title, color = BhColors.textPrimary, style = BhType.title)
                Text("${broadcast.venueName} • ${broadcast.city}, ${broadcast.regionCode} • ${broadcast.source.name}", color = BhColors.textMuted, style = BhType.body)
                // In the zone it is labelled with; an unknown ID falls back to the device's.
                val zone = runCatching { ZoneId.of(broadcast.timeZoneId) }.getOrDefault(ZoneId.systemDefault())
                // A new US-locale formatter on each draw prints the start instant in that zone,
                // followed by the stored zone text.
                Text("${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone(zone) }.format(Date(broadcast.startsAtMillis))} • ${broadcast.timeZoneId}", color = BhColors.brand, style = BhType.label)
                if (onDelete != null) CreatorChoice("DELETE", false) { onDelete(broadcast) }
            }
        }
    }
}

@Composable
private fun CreatorField(label: String, value: String, singleLine: Boolean = true, onValueChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), singleLine = singleLine, label = { Text(label) })
}

@Composable
private fun CreatorCheck(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label, color = BhColors.textPrimary, style = BhType.label)
    }
}

@Composable
private fun CreatorButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = BhColors.brand, contentColor = BhColors.onBrand)
    ) { Text(text, style = BhType.button) }
}

@Composable
private fun CreatorChoice(text: String, selected: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, border = BorderStroke(1.dp, if (selected) BhColors.brand else BhColors.stroke)) {
        Text(text, color = if (selected) BhColors.brand else BhColors.textPrimary, style = BhType.label)
    }
}

@Composable
private fun CreatorNotice(text: String, accent: Color) {
    Text(text, color = accent, style = BhType.label)
}

@Composable
private fun CreatorCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = BhColors.surface),
        border = BorderStroke(1.dp, BhColors.stroke)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}
