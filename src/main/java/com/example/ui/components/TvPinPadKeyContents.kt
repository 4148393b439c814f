/*
 * Provides the drawn content for the PIN pad's zero and backspace keys as composable lambdas that
 * take the key's focus state. A focused key uses the amber accent color, and an unfocused key uses
 * the primary text color.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.tvAmberPrimary
import com.example.ui.theme.tvTextPrimary

object TvPinPadKeyContents {
    internal val zeroKeyContent: @Composable (Boolean) -> Unit = { isFocused ->
        Text(
            text = "0",
            color = if (isFocused) tvAmberPrimary else tvTextPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The content description gives accessibility services a label for an icon that has no visible
     * text. The 24 dp size matches the zero key's 24 sp digit.
     */
    internal val backspaceKeyContent: @Composable (Boolean) -> Unit = { isFocused ->
        Icon(
            imageVector = Icons.Default.Backspace,
            contentDescription = "退格",
            modifier = Modifier.size(24.dp),
            tint = if (isFocused) tvAmberPrimary else tvTextPrimary
        )
    }
}
