// Stand-in for Compose's Android-only device fonts: hands on to Compose desktop's system font.
package androidx.compose.ui.text.font

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.platform.SystemFont

@JvmInline
value class DeviceFontFamilyName(val name: String)

@OptIn(ExperimentalTextApi::class)
fun Font(familyName: DeviceFontFamilyName, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font =
    SystemFont(familyName.name, weight, style)
