/*
 * Lists the welcome flow's three pages: welcome, join and sign-in.
 */
package com.talnetor

internal enum class WelcomePage {
    WELCOME,
    JOIN,
    SIGN_IN;
}
