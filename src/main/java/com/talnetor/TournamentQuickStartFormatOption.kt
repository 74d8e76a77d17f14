/*
 * Describes one quick-start format: its enum value, display texts and launch mode.
 */
package com.talnetor

data class TournamentQuickStartFormatOption(
    val format: CloudTournamentFormat,
    val label: String,
    val shortLabel: String,
    val description: String,
    val launchMode: TournamentQuickStartLaunchMode
)
