package com.talnetor

/**
 * These are screens of the creator network. The enum is private, so only this file uses it.
 */
private enum class CreatorNetworkMode { HOME, DISCOVER, MY_CHANNEL, INBOX, CHANNEL }
