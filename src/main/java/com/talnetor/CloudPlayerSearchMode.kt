/*
 * The three query kinds that CloudPlayerSearchContract.mode can return.
 */
package com.talnetor

enum class CloudPlayerSearchMode {
    DEFAULT_PAGE,
    NAME_PREFIX,
    PLAYER_ID
}
