/*
 * Fixed ARGB values for the TV dark palette; Theme.kt maps most of them onto Material 3 color
 * roles.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// TV 深色主题配色：深蓝底、琥珀色焦点、青色选中。
val tvBackground = Color(0xFF0B1120)
val tvSurface = Color(0xFF1E293B)
val tvSurfaceVariant = Color(0xFF334155)
val tvCardHighlight = Color(0xFF2A3A55)
val tvBorder = Color(0xFF475569)
/**
 * Alpha 0x33 gives white at about 20% opacity, for translucent borders.
 */
val tvGlassBorder = Color(0x33FFFFFF)
val tvTextPrimary = Color(0xFFF8FAFC)
val tvTextSecondary = Color(0xFFCBD5E1)
val tvTextMuted = Color(0xFF94A3B8)
val tvAmberPrimary = Color(0xFFF59E0B)
val tvAmberContainer = Color(0xFF78350F)
val tvCyanFocus = Color(0xFF22D3EE)
val tvCyanContainer = Color(0xFF155E75)
val tvError = Color(0xFFF87171)
