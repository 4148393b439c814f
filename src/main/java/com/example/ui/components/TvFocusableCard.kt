/*
 * A card for D-pad style focus navigation: a remembered focus flag, set only by focus change
 * events, drives the scale animation, background, elevation, border width and border color, and is
 * passed on to the content lambda. Clicks go through a debounce that drops any click within 250 ms
 * of the last accepted one.
 */
package com.example.ui.components

import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.tvAmberPrimary
import com.example.ui.theme.tvBorder
import com.example.ui.theme.tvCardHighlight
import com.example.ui.theme.tvSurface

@Composable
fun TvFocusableCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shapeRadius: Dp = 16.dp,
    normalBgColor: Color = tvSurface,
    focusedBgColor: Color = tvCardHighlight,
    normalBorderColor: Color = tvBorder,
    focusedBorderColor: Color = tvAmberPrimary,
    testTag: String = "tv_card",
    content: @Composable BoxScope.(isFocused: Boolean) -> Unit
) {
    // Starts unfocused until the first focus event arrives, so the card first draws at normal
    // scale and colors.
    var isFocused by remember { mutableStateOf(false) }

    // Smooth scale animation
    val scale by animateFloatAsState(
        targetValue = if (isFocused) 1.04f else 1.0f,
        label = "tv_card_scale"
    )

    // Paired with indication = null, clicks show no ripple; the only visual feedback is the focus
    // styling on the Surface.
    val interactionSource = remember { MutableInteractionSource() }

    // Hardened against double-clicks in a 250ms timeframe
    val lastClickTimestamp = remember { mutableLongStateOf(0L) }
    // Keyed on onClick so a new lambda rebuilds the callback, while the timestamp, remembered on
    // its own, carries over and still blocks a fast repeat.
    val debouncedClickCallback = remember(onClick) {
        {
            val now = SystemClock.uptimeMillis()
            // Strictly greater than 250: after a click accepted at 1000 ms, a click at 1250 is
            // dropped and one at 1251 is accepted.
            if (now - lastClickTimestamp.longValue > 250L) {
                lastClickTimestamp.longValue = now
                onClick()
            }
        }
    }

    // Remembered with no keys because it only writes the focus state, so the modifier gets the
    // same lambda on every recomposition.
    val focusChangeCallback = remember {
        { focusState: FocusState ->
            isFocused = focusState.isFocused
        }
    }

    Surface(
        modifier = modifier
            .testTag(testTag)
            .scale(scale)
            .onFocusChanged(focusChangeCallback)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = debouncedClickCallback
            ),
        shape = RoundedCornerShape(shapeRadius),
        color = if (isFocused) focusedBgColor else normalBgColor,
        tonalElevation = if (isFocused) 8.dp else 2.dp,
        border = BorderStroke(
            width = if (isFocused) 3.5.dp else 1.dp,
            color = if (isFocused) focusedBorderColor else normalBorderColor
        )
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // Content gets the flag so children can restyle themselves on focus.
            content(isFocused)
        }
    }
}
