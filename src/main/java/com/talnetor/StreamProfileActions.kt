/*
 * Thin suspend wrappers that forward the settings dialog's profile actions to StreamProfileStore;
 * select and delete pass only the profile id.
 */
package com.talnetor

import android.content.Context

/**
 * The profile actions of StreamSettingsDialog, handed on to [StreamProfileStore]. Saving also
 * selects the saved profile.
 */
internal suspend fun saveProfile(profileStore: StreamProfileStore, profile: StreamProfile) =
    profileStore.saveProfile(profile)

/**
 * Only the id is passed on, so the other fields of the given profile play no part in the
 * selection.
 */
internal suspend fun selectProfile(profileStore: StreamProfileStore, profile: StreamProfile) =
    profileStore.selectProfile(profile.id)

/**
 * The dialog resets its own form when [editingProfileId] was the deleted profile; the store moves
 * the selection to the first remaining profile.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun deleteProfile(
    profileStore: StreamProfileStore,
    profile: StreamProfile,
    context: Context,
    editingProfileId: String?
) = profileStore.deleteProfile(profile.id)
