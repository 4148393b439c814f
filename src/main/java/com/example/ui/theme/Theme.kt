/*
 * Applies one fixed dark Material 3 color scheme to every wrapped composable, which then reads the
 * palette through MaterialTheme.colorScheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once; roles not set here, such as onPrimary, keep the darkColorScheme defaults.
 */
private val TvColorScheme = darkColorScheme(
    primary = tvAmberPrimary,
    primaryContainer = tvAmberContainer,
    secondary = tvCyanFocus,
    secondaryContainer = tvCyanContainer,
    background = tvBackground,
    surface = tvSurface,
    surfaceVariant = tvSurfaceVariant,
    onBackground = tvTextPrimary,
    onSurface = tvTextPrimary,
    onSurfaceVariant = tvTextSecondary,
    outline = tvBorder,
    error = tvError
)

/** 电视端统一使用深色主题，不跟随系统日夜模式。 */
@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TvColorScheme, content = content)
}
