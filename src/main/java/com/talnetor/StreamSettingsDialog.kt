/*
 * Shows a Compose dialog where the user picks, creates, edits or deletes a streaming profile
 * (name, platform, server URL, stream key) and then hands a server URL and key back through
 * onSave. The profile list and the stored selection come from StreamProfileStore flows as Compose
 * state, and a LaunchedEffect copies one stored profile into local form state while the form is
 * idle. After that, text fields, paste buttons and the platform menu change only the local state,
 * and flags derived from it on every recomposition decide whether Save is enabled and which hints
 * appear. Save and delete run the store calls in coroutines from the dialog's scope, and a delete
 * first goes through a second confirmation dialog. The private helpers below rewrite Facebook Live
 * server addresses to rtmps, read the clipboard, open setup pages in another app and guess a
 * platform from a URL.
 */
package com.talnetor

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID

/**
 * Opened by the first Facebook quick-setup button through openExternalUrl.
 */
private const val FACEBOOK_LIVE_PRODUCER_URL =
    "https://www.facebook.com/live/producer"

/**
 * Opened by the outlined help button in the Facebook quick-setup block.
 */
private const val FACEBOOK_STREAMING_HELP_URL =
    "https://www.facebook.com/help/587160588142067"

/**
 * initialServerUrl and initialStreamKey only seed the form and guess the first platform, and the
 * LaunchedEffect replaces them once a stored profile arrives. onSave receives the normalized
 * server URL and the trimmed key, in that order. onDismiss is wired to Cancel and to dismissing
 * the dialog outside its buttons, while a successful save calls only onSave.
 */
@Composable
fun StreamSettingsDialog(
    initialServerUrl: String,
    initialStreamKey: String,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit
) {
    // Used for the store, for Toasts, for the clipboard and for starting the external page
    // intents.
    val context = LocalContext.current

    // Keyed on context, so one store instance is reused across recompositions and replaced only if
    // the context changes. It is built from the application context rather than the composition's
    // context.
    val profileStore = remember(context) {
        StreamProfileStore(
            context.applicationContext
        )
    }

    // Every store call and the post-delete form reset run in this scope, which belongs to this
    // composition.
    val scope = rememberCoroutineScope()

    // Starts as an empty list, so the list section and the delete lookup see no profiles until the
    // store's first emission.
    val savedProfiles by profileStore
        .profilesFlow
        .collectAsState(
            initial = emptyList()
        )

    // Null until the store emits; a stored "no selection" arrives as "", so the LaunchedEffect
    // waits for the selection before it falls back to the first profile.
    val selectedProfileId by remember(profileStore) {
        // The mapped flow is built inside remember so collectAsState keeps one collection instead
        // of restarting on each recomposition with a new flow object.
        profileStore
            .selectedProfileIdFlow
            .map { it.orEmpty() }
    }.collectAsState(
        initial = null
    )

    // Id of the profile open in the form; null means Save generates a new UUID and the section
    // header says New Streaming Profile.
    var editingProfileId by remember {
        mutableStateOf<String?>(null)
    }

    // Set only by the New Streaming Profile button; while true, the LaunchedEffect leaves the form
    // alone even though editingProfileId is null.
    var creatingNewProfile by remember {
        mutableStateOf(false)
    }

    var profileName by remember {
        mutableStateOf("")
    }

    // Seeded from the caller's URL; for example a blank initial URL gives CUSTOM_RTMP until a
    // stored profile or the menu changes it.
    var selectedPlatform by remember {
        mutableStateOf(
            guessPlatformFromServer(
                initialServerUrl
            )
        )
    }

    var serverUrl by remember {
        mutableStateOf(initialServerUrl)
    }

    var streamKey by remember {
        mutableStateOf(initialStreamKey)
    }

    // Controls the platform DropdownMenu and is cleared by picking an entry or dismissing the
    // menu.
    var platformMenuExpanded by remember {
        mutableStateOf(false)
    }

    // Masks the stream key by default; loading a profile, starting a new one or pasting a key
    // resets it to hidden.
    var showStreamKey by remember {
        mutableStateOf(false)
    }

    // A non-null value opens the delete confirmation dialog rendered after the main dialog.
    var profilePendingDeletion by remember {
        mutableStateOf<StreamProfile?>(null)
    }

    // Reruns whenever the stored list or the stored selection emits, but only fills the form while
    // it is idle: no new profile in progress, none open, and the stored selection arrived. Once a profile is loaded,
    // editingProfileId stays set, so later emissions (including the one a save causes) never
    // overwrite what the user is typing. If the selected id is missing from the list it falls back
    // to the first profile. An empty list leaves the caller's initial values in place.
    LaunchedEffect(
        savedProfiles,
        selectedProfileId
    ) {
        // The selection check makes sure the fallback to the first profile below only happens
        // after the stored selection is known.
        if (
            !creatingNewProfile &&
            editingProfileId == null &&
            selectedProfileId != null
        ) {
            // For example, if the stored selection is "" or an id no longer in the list, the first
            // saved profile is loaded instead.
            val activeProfile =
                savedProfiles.firstOrNull {
                    it.id == selectedProfileId
                } ?: savedProfiles.firstOrNull()

            // Sets the same fields as loadProfile, assigned inline here.
            activeProfile?.let { profile ->
                creatingNewProfile = false
                editingProfileId = profile.id
                profileName = profile.name
                selectedPlatform = profile.platform
                serverUrl = profile.serverUrl
                streamKey = profile.streamKey
                showStreamKey = false
            }
        }
    }

    // Every Facebook-only block, label, title and Save caption depends on this flag, so switching
    // platform in the menu redraws the form at once.
    val facebookSelected =
        selectedPlatform == StreamPlatform.FACEBOOK_LIVE

    // Recomputed from the raw field on each recomposition; the field itself is never rewritten
    // unless the user taps USE SECURE RTMPS URL.
    val normalizedServerUrl =
        normalizeServerUrlForPlatform(
            selectedPlatform,
            serverUrl
        )

    val facebookServerSecure =
        normalizedServerUrl.startsWith(
            prefix = "rtmps://",
            ignoreCase = true
        )

    val facebookServerWasCorrected =
        facebookSelected &&
                serverUrl.isNotBlank() &&
                normalizedServerUrl != serverUrl.trim() &&
                facebookServerSecure

    // A Facebook URL with a scheme that normalization does not rewrite, or no scheme at all, stays
    // insecure and blocks saving; http, https and rtmp addresses pass because they normalize to
    // rtmps.
    val facebookServerValid =
        !facebookSelected ||
                facebookServerSecure

    // Checks the raw field, so a URL of spaces counts as empty.
    val serverReady =
        serverUrl.isNotBlank()

    val streamKeyReady =
        streamKey.isNotBlank()

    // Gates the Save button; every part must hold, and for Facebook the server must normalize to
    // an rtmps address.
    val profileComplete =
        profileName.isNotBlank() &&
                serverReady &&
                streamKeyReady &&
                facebookServerValid

    // Shown as the green ready banner; when Facebook is selected but this is false, the step hint
    // below names the first missing part.
    val facebookReady =
        facebookSelected &&
                profileComplete

    // Save is enabled only when profileComplete holds, so the click handler can assume a non-blank
    // name, server and key.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = profileComplete,
                onClick = {
                    val savedProfileId =
                        editingProfileId
                            ?: UUID.randomUUID()
                                .toString()

                    val cleanServerUrl =
                        normalizeServerUrlForPlatform(
                            selectedPlatform,
                            serverUrl
                        )

                    val savedProfile =
                        StreamProfile(
                            id = savedProfileId,
                            name =
                                profileName.trim(),
                            platform =
                                selectedPlatform,
                            serverUrl =
                                cleanServerUrl,
                            streamKey =
                                streamKey.trim()
                        )

                    scope.launch {
                        // The store write runs in the background while the Toast and onSave happen
                        // at once with the same cleaned values, so the caller does not wait for
                        // the profile to be persisted. The id is kept when editing, so saving an
                        // open profile updates it rather than adding a copy.
                        saveProfile(
                            profileStore,
                            savedProfile
                        )
                    }

                    Toast.makeText(
                        context,
                        "${savedProfile.name} is ready",
                        Toast.LENGTH_SHORT
                    ).show()

                    onSave(
                        cleanServerUrl,
                        streamKey.trim()
                    )
                }
            ) {
                // The title and this caption both switch on the selected platform, not on whether
                // the form holds a saved profile.
                Text(
                    if (facebookSelected) {
                        "SAVE & USE FACEBOOK"
                    } else {
                        "SAVE & USE"
                    }
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text("Cancel")
            }
        },
        title = {
            Text(
                if (facebookSelected) {
                    "Facebook Live Setup"
                } else {
                    "Streaming Profiles"
                }
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 620.dp)
                    .verticalScroll(
                        rememberScrollState()
                    ),
                verticalArrangement =
                    Arrangement.Top,
                horizontalAlignment =
                    Alignment.Start
            ) {
                // Guidance block shown only while Facebook Live is selected; it changes no state
                // apart from the two buttons that open external pages.
                if (facebookSelected) {
                    Text(
                        text = "FACEBOOK QUICK SETUP",
                        color = Color(0xFF66FF66),
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(
                        modifier =
                            Modifier.height(8.dp)
                    )

                    Text(
                        "Complete these steps once. BilliardHutch will remember the saved Facebook profile."
                    )

                    Spacer(
                        modifier =
                            Modifier.height(12.dp)
                    )

                    // Failure to open the page is reported by openExternalUrl with a Toast, so the
                    // dialog stays usable.
                    Button(
                        modifier =
                            Modifier.fillMaxWidth(),
                        onClick = {
                            openExternalUrl(
                                context,
                                FACEBOOK_LIVE_PRODUCER_URL
                            )
                        }
                    ) {
                        Text(
                            "Open Facebook Live Producer"
                        )
                    }

                    Spacer(
                        modifier =
                            Modifier.height(8.dp)
                    )

                    OutlinedButton(
                        modifier =
                            Modifier.fillMaxWidth(),
                        onClick = {
                            openExternalUrl(
                                context,
                                FACEBOOK_STREAMING_HELP_URL
                            )
                        }
                    ) {
                        Text(
                            "Facebook streaming help"
                        )
                    }

                    Spacer(
                        modifier =
                            Modifier.height(12.dp)
                    )

                    Text("Inside Facebook:")
                    Text(
                        "• Choose Streaming software."
                    )
                    Text(
                        "• Choose where the live video will be posted."
                    )
                    Text(
                        "• Turn on Persistent stream key when Facebook offers it."
                    )
                    Text(
                        "• Copy the Server URL."
                    )
                    Text(
                        "• Return here and tap PASTE SERVER URL."
                    )
                    Text(
                        "• Copy the Stream Key and tap PASTE STREAM KEY."
                    )

                    Spacer(
                        modifier =
                            Modifier.height(16.dp)
                    )
                }

                // Hidden until the store emits at least one profile.
                if (
                    savedProfiles.isNotEmpty()
                ) {
                    Text(
                        text = "Saved Profiles",
                        fontWeight =
                            FontWeight.Bold
                    )

                    Spacer(
                        modifier =
                            Modifier.height(8.dp)
                    )

                    // One full-width button per stored profile, in the order the store emits them.
                    savedProfiles.forEach {
                            profile ->
                        val selected =
                            profile.id ==
                                    editingProfileId

                        // The profile open in the form gets a filled button with a check mark; the
                        // other profiles get outlined buttons, and both kinds run the same click
                        // handler.
                        if (selected) {
                            Button(
                                modifier =
                                    Modifier.fillMaxWidth(),
                                onClick = {
                                    loadProfile(
                                        setCreatingNewProfile = {
                                            creatingNewProfile =
                                                it
                                        },
                                        setEditingProfileId = {
                                            editingProfileId =
                                                it
                                        },
                                        setProfileName = {
                                            profileName =
                                                it
                                        },
                                        setSelectedPlatform = {
                                            selectedPlatform =
                                                it
                                        },
                                        setServerUrl = {
                                            serverUrl = it
                                        },
                                        setStreamKey = {
                                            streamKey =
                                                it
                                        },
                                        setShowStreamKey = {
                                            showStreamKey =
                                                it
                                        },
                                        profile = profile
                                    )

                                    scope.launch {
                                        // Besides loading the form, the tap persists this profile
                                        // as the stored selection; the form was filled first, so
                                        // when the selection flow emits again the LaunchedEffect
                                        // finds editingProfileId set and changes nothing.
                                        selectProfile(
                                            profileStore,
                                            profile
                                        )
                                    }
                                }
                            ) {
                                Text(
                                    "✓ ${profile.name} • ${profile.platform.displayName}"
                                )
                            }
                        } else {
                            OutlinedButton(
                                modifier =
                                    Modifier.fillMaxWidth(),
                                onClick = {
                                    loadProfile(
                                        setCreatingNewProfile = {
                                            creatingNewProfile =
                                                it
                                        },
                                        setEditingProfileId = {
                                            editingProfileId =
                                                it
                                        },
                                        setProfileName = {
                                            profileName =
                                                it
                                        },
                                        setSelectedPlatform = {
                                            selectedPlatform =
                                                it
                                        },
                                        setServerUrl = {
                                            serverUrl = it
                                        },
                                        setStreamKey = {
                                            streamKey =
                                                it
                                        },
                                        setShowStreamKey = {
                                            showStreamKey =
                                                it
                                        },
                                        profile = profile
                                    )

                                    scope.launch {
                                        selectProfile(
                                            profileStore,
                                            profile
                                        )
                                    }
                                }
                            ) {
                                Text(
                                    "${profile.name} • ${profile.platform.displayName}"
                                )
                            }
                        }

                        Spacer(
                            modifier =
                                Modifier.height(6.dp)
                        )
                    }

                    Spacer(
                        modifier =
                            Modifier.height(10.dp)
                    )
                }

                // Starts a blank Facebook Live profile. Setting creatingNewProfile keeps the
                // LaunchedEffect from loading a stored profile over it, and clearing
                // editingProfileId makes Save create a new id. Other profiles are not touched.
                OutlinedButton(
                    modifier =
                        Modifier.fillMaxWidth(),
                    onClick = {
                        creatingNewProfile = true
                        editingProfileId = null
                        selectedPlatform =
                            StreamPlatform
                                .FACEBOOK_LIVE
                        profileName =
                            "Facebook Live"
                        serverUrl = ""
                        streamKey = ""
                        showStreamKey = false
                    }
                ) {
                    Text("New Streaming Profile")
                }

                Spacer(
                    modifier =
                        Modifier.height(18.dp)
                )

                // Driven by editingProfileId alone, so a form seeded only from the caller's
                // initial values also reads New Streaming Profile.
                Text(
                    text =
                        if (
                            editingProfileId == null
                        ) {
                            "New Streaming Profile"
                        } else {
                            "Edit Streaming Profile"
                        },
                    fontWeight =
                        FontWeight.Bold
                )

                Spacer(
                    modifier =
                        Modifier.height(12.dp)
                )

                OutlinedTextField(
                    modifier =
                        Modifier.fillMaxWidth(),
                    value = profileName,
                    onValueChange = {
                        profileName = it
                    },
                    label = {
                        Text("Profile name")
                    },
                    placeholder = {
                        Text("Profile name")
                    },
                    singleLine = true
                )

                Spacer(
                    modifier =
                        Modifier.height(12.dp)
                )

                // The Box anchors the dropdown menu to the platform button.
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                ) {
                    OutlinedButton(
                        modifier =
                            Modifier.fillMaxWidth(),
                        onClick = {
                            platformMenuExpanded =
                                true
                        }
                    ) {
                        Text(
                            "Platform: ${selectedPlatform.displayName}"
                        )
                    }

                    DropdownMenu(
                        expanded =
                            platformMenuExpanded,
                        onDismissRequest = {
                            platformMenuExpanded =
                                false
                        }
                    ) {
                        // Lists every StreamPlatform entry in declaration order.
                        StreamPlatform.entries
                            .forEach { platform ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        platform.displayName
                                    )
                                },
                                onClick = {
                                    selectedPlatform =
                                        platform
                                    platformMenuExpanded =
                                        false

                                    if (
                                        profileName.isBlank()
                                    ) {
                                        // Only a blank name is replaced, so switching platform
                                        // keeps a typed name, and the server URL and key stay as
                                        // they are.
                                        profileName =
                                            defaultProfileName(
                                                platform
                                            )
                                    }
                                }
                            )
                        }
                    }
                }

                Spacer(
                    modifier =
                        Modifier.height(12.dp)
                )

                // Edits the raw text; normalization is only previewed below and applied on save or
                // when the user taps USE SECURE RTMPS URL.
                OutlinedTextField(
                    modifier =
                        Modifier.fillMaxWidth(),
                    value = serverUrl,
                    onValueChange = {
                        serverUrl = it
                    },
                    label = {
                        Text(
                            if (
                                facebookSelected
                            ) {
                                "Facebook Server URL"
                            } else {
                                "Server URL"
                            }
                        )
                    },
                    placeholder = {
                        Text(
                            if (
                                facebookSelected
                            ) {
                                "rtmps://live-api-s.facebook.com/..."
                            } else {
                                "rtmps://server-address"
                            }
                        )
                    },
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType =
                                KeyboardType.Uri
                        ),
                    singleLine = true
                )

                if (facebookSelected) {
                    Spacer(
                        modifier =
                            Modifier.height(8.dp)
                    )

                    // An empty or absent clipboard leaves the field unchanged and shows a Toast;
                    // otherwise the field is replaced with the clipboard text.
                    OutlinedButton(
                        modifier =
                            Modifier.fillMaxWidth(),
                        onClick = {
                            val clipboardValue =
                                readClipboardText(
                                    context
                                )

                            if (
                                clipboardValue.isNullOrBlank()
                            ) {
                                Toast.makeText(
                                    context,
                                    "No server URL found on the clipboard",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                serverUrl =
                                    clipboardValue.trim()
                                Toast.makeText(
                                    context,
                                    "Server URL pasted",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    ) {
                        Text(
                            "PASTE SERVER URL"
                        )
                    }

                    // At most one status line shows: the correction preview, the secure
                    // confirmation, or the rtmps error. Nothing shows while the field is blank.
                    if (
                        facebookServerWasCorrected
                    ) {
                        Spacer(
                            modifier =
                                Modifier.height(8.dp)
                        )

                        Text(
                            text = "The address will be corrected to secure RTMPS when saved:",
                            color = Color(0xFFFFCC66),
                            fontWeight =
                                FontWeight.SemiBold
                        )

                        Text(
                            text = normalizedServerUrl,
                            color = Color(0xFFFFCC66)
                        )

                        Spacer(
                            modifier =
                                Modifier.height(6.dp)
                        )

                        // Copies the normalized URL into the field, after which
                        // facebookServerWasCorrected is false and the secure confirmation shows
                        // instead.
                        OutlinedButton(
                            modifier =
                                Modifier.fillMaxWidth(),
                            onClick = {
                                serverUrl =
                                    normalizedServerUrl
                            }
                        ) {
                            Text(
                                "USE SECURE RTMPS URL"
                            )
                        }
                    } else if (
                        serverReady &&
                        facebookServerValid
                    ) {
                        Spacer(
                            modifier =
                                Modifier.height(8.dp)
                        )

                        Text(
                            text = "✓ Secure Facebook server URL",
                            color = Color(0xFF66FF66),
                            fontWeight = FontWeight.Bold
                        )
                    } else if (
                        serverReady &&
                        !facebookServerValid
                    ) {
                        Spacer(
                            modifier =
                                Modifier.height(8.dp)
                        )

                        // Reached for a non-blank Facebook URL that normalization cannot turn into
                        // rtmps, for example "host/app" with no scheme.
                        Text(
                            text = "The Facebook server must begin with rtmps://",
                            color = Color(0xFFFF6666),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(
                    modifier =
                        Modifier.height(12.dp)
                )

                // The Password keyboard type and the masking keep the key hidden unless Show is
                // tapped.
                OutlinedTextField(
                    modifier =
                        Modifier.fillMaxWidth(),
                    value = streamKey,
                    onValueChange = {
                        streamKey = it
                    },
                    label = {
                        Text(
                            if (facebookSelected) {
                                "Facebook Stream Key"
                            } else {
                                "Stream Key"
                            }
                        )
                    },
                    placeholder = {
                        Text("Stream key")
                    },
                    visualTransformation =
                        if (
                            showStreamKey
                        ) {
                            // The Show/Hide trailing button flips showStreamKey, which picks
                            // between these two transformations.
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType =
                                KeyboardType.Password
                        ),
                    trailingIcon = {
                        TextButton(
                            onClick = {
                                showStreamKey =
                                    !showStreamKey
                            }
                        ) {
                            Text(
                                if (
                                    showStreamKey
                                ) {
                                    "Hide"
                                } else {
                                    "Show"
                                }
                            )
                        }
                    },
                    singleLine = true
                )

                if (facebookSelected) {
                    Spacer(
                        modifier =
                            Modifier.height(8.dp)
                    )

                    OutlinedButton(
                        modifier =
                            Modifier.fillMaxWidth(),
                        onClick = {
                            val clipboardValue =
                                readClipboardText(
                                    context
                                )

                            if (
                                clipboardValue.isNullOrBlank()
                            ) {
                                Toast.makeText(
                                    context,
                                    "No stream key found on the clipboard",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                streamKey =
                                    clipboardValue.trim()
                                // A freshly pasted key is masked again even if it was shown
                                // before.
                                showStreamKey =
                                    false
                                Toast.makeText(
                                    context,
                                    "Stream key pasted",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    ) {
                        Text(
                            "PASTE STREAM KEY"
                        )
                    }

                    Spacer(
                        modifier =
                            Modifier.height(8.dp)
                    )

                    // Only checks that the key is non-blank; the key's content is not validated.
                    if (streamKeyReady) {
                        Text(
                            text = "✓ Stream key entered",
                            color = Color(0xFF66FF66),
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        Text(
                            text = "Waiting for Facebook stream key",
                            color = Color.LightGray
                        )
                    }

                    Spacer(
                        modifier =
                            Modifier.height(10.dp)
                    )

                    Text(
                        text = "PRIVATE: Never text, email, post, or share your stream key. Anyone with the key may be able to stream to your Facebook account.",
                        color = Color(0xFFFFCC66),
                        fontWeight =
                            FontWeight.SemiBold
                    )
                } else {
                    Spacer(
                        modifier =
                            Modifier.height(10.dp)
                    )

                    Text(
                        "Each platform keeps its own server and stream key."
                    )
                }

                Spacer(
                    modifier =
                        Modifier.height(16.dp)
                )

                if (facebookReady) {
                    Text(
                        text = "✅ FACEBOOK READY",
                        color = Color(0xFF66FF66),
                        fontWeight = FontWeight.Bold
                    )

                    Text(
                        text = "Tap SAVE & USE below.",
                        color = Color(0xFF66FF66)
                    )
                } else if (
                    facebookSelected
                ) {
                    Text(
                        text = "FACEBOOK SETUP NOT COMPLETE",
                        color = Color.LightGray,
                        fontWeight = FontWeight.Bold
                    )

                    // Shows a single hint for the first failing check, in this order. Since
                    // facebookReady is false here, at least one branch matches; for example a
                    // blank name with a missing key shows only "Enter a profile name."
                    when {
                        profileName.isBlank() -> {
                            Text(
                                "Enter a profile name."
                            )
                        }
                        !serverReady -> {
                            Text(
                                "Paste the Facebook server URL."
                            )
                        }
                        !facebookServerValid -> {
                            Text(
                                "Correct the Facebook server URL."
                            )
                        }
                        !streamKeyReady -> {
                            Text(
                                "Paste the Facebook stream key."
                            )
                        }
                    }
                }

                // Deletion is offered only for a profile open in the form, never for a new unsaved
                // one.
                if (
                    editingProfileId != null
                ) {
                    Spacer(
                        modifier =
                            Modifier.height(14.dp)
                    )

                    // Looks the profile up in the current stored list; if the id is not there, the
                    // value stays null and no confirmation dialog opens.
                    OutlinedButton(
                        modifier =
                            Modifier.fillMaxWidth(),
                        onClick = {
                            profilePendingDeletion =
                                savedProfiles.firstOrNull {
                                    it.id ==
                                            editingProfileId
                                }
                        }
                    ) {
                        Text(
                            "DELETE PROFILE"
                        )
                    }
                }

                Spacer(
                    modifier =
                        Modifier.height(8.dp)
                )
            }
        }
    )

    // Copied into a local val because a delegated state property cannot be smart-cast, and so the
    // lambdas below keep the profile that was confirmed even after the state is cleared.
    val profileToDelete =
        profilePendingDeletion

    // Rendered after the main dialog, so it appears on top of it while a deletion is pending.
    if (profileToDelete != null) {
        AlertDialog(
            onDismissRequest = {
                profilePendingDeletion = null
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // editingProfileId is read when the coroutine runs, after the confirm
                            // tap; the store call is awaited before the form check below runs.
                            deleteProfile(
                                profileStore,
                                profileToDelete,
                                context,
                                editingProfileId
                            )

                            // The deleted profile was open in the editor, so clear the form
                            if (
                                editingProfileId ==
                                        profileToDelete.id
                            ) {
                                creatingNewProfile = false
                                editingProfileId = null
                                profileName = ""
                                selectedPlatform =
                                    StreamPlatform
                                        .FACEBOOK_LIVE
                                serverUrl = ""
                                streamKey = ""
                                showStreamKey = false
                            }

                            // Closing the confirmation only after the store call means the dialog
                            // stays up while the deletion is in progress. With both flags idle
                            // afterwards, a later emission of the stored list or selection lets
                            // the LaunchedEffect load a remaining profile.
                            profilePendingDeletion = null
                        }
                    }
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        profilePendingDeletion = null
                    }
                ) {
                    Text("Cancel")
                }
            },
            title = {
                Text("Delete profile?")
            },
            text = {
                Text(
                    "Delete ${profileToDelete.name}? This cannot be undone."
                )
            }
        )
    }
}

/**
 * Takes setters because it is a plain function that cannot write the composable's delegated state.
 * It clears the new-profile flag and sets editingProfileId, so the LaunchedEffect stays idle
 * afterwards and the list shows this profile as open.
 */
private fun loadProfile(
    setCreatingNewProfile: (Boolean) -> Unit,
    setEditingProfileId: (String?) -> Unit,
    setProfileName: (String) -> Unit,
    setSelectedPlatform: (StreamPlatform) -> Unit,
    setServerUrl: (String) -> Unit,
    setStreamKey: (String) -> Unit,
    setShowStreamKey: (Boolean) -> Unit,
    profile: StreamProfile
) {
    setCreatingNewProfile(false)
    setEditingProfileId(profile.id)
    setProfileName(profile.name)
    setSelectedPlatform(profile.platform)
    setServerUrl(profile.serverUrl)
    setStreamKey(profile.streamKey)
    // Keeps a just-loaded key masked, even if the previous profile's key was shown.
    setShowStreamKey(false)
}

/**
 * Starts an ACTION_VIEW intent for the URL. Any exception from starting it, such as no app being
 * able to handle the link, is caught and reported with a Toast instead of crashing the dialog.
 */
private fun openExternalUrl(
    context: Context,
    url: String
) {
    try {
        val intent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )

        context.startActivity(intent)
    } catch (_: Exception) {
        Toast.makeText(
            context,
            "Unable to open the setup page",
            Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * Returns the first clip item as trimmed text, or null when there is no clipboard service, no
 * primary clip, no items, or no text form of the item.
 */
private fun readClipboardText(
    context: Context
): String? {
    val clipboardManager =
        context.getSystemService(
            Context.CLIPBOARD_SERVICE
        ) as? ClipboardManager
    // The safe cast and the elvis return turn a missing service or an empty clipboard into a null
    // result instead of an exception.
    val primaryClip =
        clipboardManager
            ?.primaryClip
            ?: return null

    if (primaryClip.itemCount <= 0) {
        return null
    }

    // coerceToText also turns URI or intent items into text, so a copied link still produces a
    // string; later items in the clip are ignored.
    return primaryClip
        .getItemAt(0)
        .coerceToText(context)
        ?.toString()
        ?.trim()
}

/**
 * Returns the trimmed URL for every platform, and for Facebook Live also rewrites rtmp, http and
 * https schemes (case-insensitive) to rtmps while keeping everything after the first "://".
 */
private fun normalizeServerUrlForPlatform(
    platform: StreamPlatform,
    serverUrl: String
): String {
    val cleanUrl =
        serverUrl.trim()

    if (
        platform ==
            StreamPlatform.FACEBOOK_LIVE
    ) {
        return when {
            cleanUrl.startsWith(
                prefix = "rtmps://",
                ignoreCase = true
            ) -> {
                cleanUrl
            }
            cleanUrl.startsWith(
                prefix = "rtmp://",
                ignoreCase = true
            ) -> {
                "rtmps://" +
                        cleanUrl.substringAfter(
                            "://"
                        )
            }
            cleanUrl.startsWith(
                prefix = "https://",
                ignoreCase = true
            ) -> {
                "rtmps://" +
                        cleanUrl.substringAfter(
                            "://"
                        )
            }
            cleanUrl.startsWith(
                prefix = "http://",
                ignoreCase = true
            ) -> {
                "rtmps://" +
                        cleanUrl.substringAfter(
                            "://"
                        )
            }
            else -> cleanUrl
        }
    }

    // Non-Facebook platforms accept any scheme; their URL is only trimmed.
    return cleanUrl
}

/**
 * An exhaustive when over the enum, so adding a StreamPlatform entry will not compile until it
 * gets a name here.
 */
private fun defaultProfileName(
    platform: StreamPlatform
): String {
    return when (platform) {
        StreamPlatform.FACEBOOK_LIVE ->
            "Facebook Live"
        StreamPlatform.YOUTUBE_LIVE ->
            "YouTube Live"
        StreamPlatform.TWITCH ->
            "Twitch"
        StreamPlatform.CUSTOM_RTMP ->
            "Custom Stream"
    }
}

/**
 * Matches substrings anywhere in the URL, checked in this order, so a URL containing both
 * "facebook" and "twitch" is treated as Facebook Live; a blank or unmatched URL gives CUSTOM_RTMP.
 */
private fun guessPlatformFromServer(
    serverUrl: String
): StreamPlatform {
    // Locale.ROOT keeps the lowercase result independent of the device language, so the substring
    // checks behave the same on every device.
    val cleaned =
        serverUrl
            .trim()
            .lowercase(
                Locale.ROOT
            )

    return when {
        cleaned.contains(
            "facebook"
        ) ||
                cleaned.contains(
                    "fbcdn"
                ) -> {
            StreamPlatform.FACEBOOK_LIVE
        }
        cleaned.contains(
            "youtube"
        ) ||
                cleaned.contains(
                    "googlevideo"
                ) -> {
            StreamPlatform.YOUTUBE_LIVE
        }
        cleaned.contains(
            "twitch"
        ) -> {
            StreamPlatform.TWITCH
        }
        else ->
            StreamPlatform.CUSTOM_RTMP
    }
}
