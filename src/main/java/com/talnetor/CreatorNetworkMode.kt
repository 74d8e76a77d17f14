package com.talnetor

/**
 * These are screens of the creator network; CreatorNetworkScreen switches between them.
 */
internal enum class CreatorNetworkMode { HOME, DISCOVER, MY_CHANNEL, INBOX, CHANNEL }
