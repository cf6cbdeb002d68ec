package dev.eltator.huaweitriplogger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared bold button labels used by the main screen.
object `ComposableSingletons$MainActivityKt` {

    /**
     * Kept as object-level values, so each button reuses one lambda instance across recompositions
     * instead of creating a new one.
     */
    internal val `lambda$1811797931`: @Composable RowScope.() -> Unit = {
        Text("START TRACKING", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$577038185`: @Composable RowScope.() -> Unit = {
        Text("STOP TRACKING", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$929082421`: @Composable RowScope.() -> Unit = {
        Text("BACK", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
