/*
 * Groups thirteen Compose Color values into one immutable palette object, with the equality and
 * copy functions a data class provides.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.ui.graphics.Color

data class UiColors(
    val bgTop: Color,
    val bgMid: Color,
    val bgBottom: Color,
    val card: Color,
    val cardAlt: Color,
    val cardBorder: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val accentSoft: Color,
    val danger: Color,
    val success: Color,
    val buttonText: Color
)
