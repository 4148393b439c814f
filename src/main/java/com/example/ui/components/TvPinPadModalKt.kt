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
    /**
     * Content for the "0" key. The Boolean is focus state, and focus switches the colour to amber.
     */
    internal val `lambda$_1708646567`: @Composable (Boolean) -> Unit = { it: Boolean ->
        Text(
            text = "0",
            color = if (it) tvAmberPrimary else tvTextPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Content for the backspace key. Focus switches the tint the same way as the digit key.
     */
    internal val `lambda$_1301619080`: @Composable (Boolean) -> Unit = { currentFocused ->
        Icon(
            imageVector = Icons.Default.Backspace,
            contentDescription = "退格",
            modifier = Modifier.size(24.dp),
            tint = if (currentFocused) tvAmberPrimary else tvTextPrimary
        )
    }
}
