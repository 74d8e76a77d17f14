/*
 * Builds a full-screen, scrollable Compose page that gathers the account and privacy controls: a
 * privacy-policy card, an account-deletion card, an analytics entry supplied by the caller, and a
 * closing note. Both cards share one shape: a heading, an explanation and a full-width button.
 * Each button's click passes a fixed address to the platform URI handler taken from the
 * composition. The only state held here is the two remembered click lambdas and the scroll
 * position, and only the analytics callback reaches back to the caller.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The outlined button in the first card hands this constant to the URI handler as given, with no
 * parameters added.
 */
private const val PRIVACY_URL = "https://cueroom.example/privacy.html"

/**
 * The filled button in the deletion card opens this address; with both addresses as file-private
 * constants, the targets are changed in the same file as the screen text.
 */
private const val ACCOUNT_DELETION_URL =
    "https://cueroom.example/account-deletion.html"

/**
 * File-private palette shared by the headings and the privacy card; the deletion card uses its own
 * inline container, border and content colors instead.
 */
private val AccountPrivacyBackground = Color(0xFF050806)

private val AccountPrivacyPanel = Color(0xFF101713)

private val AccountPrivacyBorder = Color(0xFF294033)

private val AccountPrivacyGreen = Color(0xFF49E58B)

private val AccountPrivacyGold = Color(0xFFFFC857)

private val AccountPrivacyText = Color(0xFFF5F8F6)

private val AccountPrivacyMuted = Color(0xFFA6B3AA)

/**
 * Stateless entry point; onOpenAnalytics defaults to an empty lambda, so a caller that omits it
 * still gets the analytics button, but pressing it does nothing.
 */
@Composable
fun BilliardHutchAccountPrivacyScreen(
    onOpenAnalytics: () -> Unit = {},
) {
    // Read on each composition and captured by both remembered click lambdas below.
    val uriHandler = LocalUriHandler.current

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AccountPrivacyBackground,
    ) {
        // Modifier order matters here: verticalScroll comes before the navigation-bar inset and
        // the padding, so both spaces become part of the scrolled content and the closing note can
        // scroll clear of the system bar rather than ending under it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "ACCOUNT & PRIVACY",
                color = AccountPrivacyText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
            )

            Text(
                text = "Your CueRoom account, privacy information and data-deletion controls in one place.",
                color = AccountPrivacyMuted,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 26.sp,
            )

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(
                    containerColor = AccountPrivacyPanel,
                ),
                border = BorderStroke(1.dp, AccountPrivacyBorder),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "PRIVACY POLICY",
                        color = AccountPrivacyGreen,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Black,
                    )

                    Text(
                        text = "See what CueRoom uses to operate accounts, player profiles, tournaments, leagues, Juniors and live streaming.",
                        color = AccountPrivacyText,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 24.sp,
                    )

                    // Keyed on uriHandler, so the lambda is rebuilt only when a different handler
                    // arrives from the composition; otherwise the button gets the same onClick
                    // instance on each recomposition.
                    val openPrivacyPage = remember(uriHandler) {
                        {
                            uriHandler.openUri(PRIVACY_URL)
                        }
                    }

                    OutlinedButton(
                        onClick = openPrivacyPage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 64.dp),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.5.dp, AccountPrivacyGreen),
                    ) {
                        // maxLines = 1 keeps the label on a single line; on a narrow width the
                        // text is cut off instead of growing the button, whose height heightIn
                        // bounds only from below.
                        Text(
                            text = "OPEN PRIVACY POLICY",
                            color = AccountPrivacyGreen,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                        )
                    }
                }
            }

            // This card replaces the shared panel and border colors with inline values so the
            // deletion section stands apart from the privacy card, while keeping the same shape,
            // padding and spacing.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFF17150C),
                ),
                border = BorderStroke(1.dp, Color(0xFF5A4B22)),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "DELETE ACCOUNT & DATA",
                        color = AccountPrivacyGold,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Black,
                    )

                    Text(
                        text = "Request deletion of your CueRoom account and associated personal information. The request page explains any limited competition, safety or legal records that may need to be retained or de-identified.",
                        color = AccountPrivacyText,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 24.sp,
                    )

                    // Same pattern as the privacy lambda: keyed on the handler, so its identity
                    // survives any recomposition that doesn't change the handler.
                    val openAccountDeletionPage = remember(uriHandler) {
                        {
                            uriHandler.openUri(ACCOUNT_DELETION_URL)
                        }
                    }

                    // A filled button in the gold palette color, unlike the outlined privacy
                    // button; heightIn sets a 68 dp floor, four more than the privacy button.
                    Button(
                        onClick = openAccountDeletionPage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 68.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AccountPrivacyGold,
                            contentColor = Color(0xFF171006),
                        ),
                    ) {
                        // No color is set here, so the text takes the button's contentColor;
                        // maxLines = 1 clips this longer label on narrow screens.
                        Text(
                            text = "REQUEST ACCOUNT & DATA DELETION",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                        )
                    }
                }
            }

            // The caller's callback is passed on unchanged; HutchLabAnalyticsAccessButton decides
            // what the button shows and when it calls back.
            HutchLabAnalyticsAccessButton(
                onOpenAnalytics = onOpenAnalytics,
            )

            // Last child of the scrolling column, so it sits below all the controls and is reached
            // by scrolling on short screens.
            Text(
                text = "These controls open official CueRoom pages in your browser so the same privacy and deletion process is available both inside and outside the app.",
                color = AccountPrivacyMuted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 22.sp,
            )
        }
    }
}
