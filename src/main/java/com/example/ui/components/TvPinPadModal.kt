/*
 * Shows a full-screen modal PIN keypad for a D-pad driven screen. Six dots show how many
 * characters pinInput holds, a message line shows a lockout countdown or an error, and a 4x3 grid
 * of keys reports digits, backspace and cancel through callbacks. The modal keeps no PIN of its
 * own: the caller owns pinInput, errorText and lockoutSeconds and passes new values in as they
 * change. Each key is a PinKeyButton that reports when it gains focus or is clicked, and
 * TvPinPadModal remembers the last such key so it stays drawn as selected. isFirstSetup blocks
 * both the dialog's dismiss request and the cancel key.
 */
package com.example.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.tvAmberContainer
import com.example.ui.theme.tvAmberPrimary
import com.example.ui.theme.tvBorder
import com.example.ui.theme.tvCardHighlight
import com.example.ui.theme.tvError
import com.example.ui.theme.tvSurface
import com.example.ui.theme.tvTextMuted
import com.example.ui.theme.tvTextPrimary
import kotlinx.coroutines.delay

/**
 * onDigit receives one key label, "0" to "9", per press and onBackspace carries no argument, so
 * the caller decides how to append, trim or cap the string it passes back as pinInput.
 */
@Composable
fun TvPinPadModal(
    title: String,
    subtitle: String,
    pinInput: String,
    errorText: String?,
    lockoutSeconds: Int,
    isFirstSetup: Boolean,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the id of the key that was last focused or clicked. It starts at "1" so that key is
    // drawn highlighted even before the delayed focus request below reaches it.
    var currentSelectedKey by remember { mutableStateOf("1") }
    // Attached only to key 1, giving the launch effect a handle for moving D-pad focus into the
    // keypad.
    val key1FocusRequester = remember { FocusRequester() }

    // 进入 Modal 后短暂延迟，将焦点落在数字【1】上
    LaunchedEffect(Unit) {
        // Runs once when the modal enters composition. requestFocus runs after a 120 ms wait, and
        // any exception it throws is swallowed, so a failed request leaves focus where it was
        // instead of ending the effect with an error.
        try {
            delay(120)
            key1FocusRequester.requestFocus()
        } catch (_: Exception) {}
    }

    // Back presses and outside taps reach onDismiss only when isFirstSetup is false. During first
    // setup the modal closes only when the caller stops composing it.
    Dialog(
        onDismissRequest = { if (!isFirstSetup) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // usePlatformDefaultWidth = false lets this box span the whole window, dimming everything
        // behind the card.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.88f)),
            contentAlignment = Alignment.Center
        ) {
            // The card is 520 dp wide, and its height follows the column of content inside it.
            Box(
                modifier = Modifier
                    .width(520.dp)
                    .background(tvSurface, RoundedCornerShape(24.dp))
                    .border(2.dp, tvAmberPrimary.copy(alpha = 0.6f), RoundedCornerShape(24.dp))
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // 安全锁图标
                    Box(
                        modifier = Modifier
                            .size(54.dp)
                            .background(tvAmberContainer, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Lock,
                            contentDescription = "PIN Lock",
                            modifier = Modifier.size(30.dp),
                            tint = tvAmberPrimary
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    Text(
                        text = title,
                        color = tvTextPrimary,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge
                    )

                    Spacer(modifier = Modifier.height(6.dp))

                    Text(
                        text = subtitle,
                        color = tvTextMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    Spacer(modifier = Modifier.height(22.dp))

                    // 6位圆形密码指示点
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Always draws six dots, whatever the PIN length. With pinInput "123",
                        // dots 0 to 2 are filled and dots 3 to 5 show only a border. A longer
                        // string still fills just six dots, and an empty string fills none.
                        for (i in 0 until 6) {
                            val filled = i < pinInput.length
                            Box(
                                modifier = Modifier
                                    .size(20.dp)
                                    .background(
                                        if (filled) tvAmberPrimary else Color.Transparent,
                                        CircleShape
                                    )
                                    .border(
                                        2.dp,
                                        if (filled) tvAmberPrimary else tvBorder,
                                        CircleShape
                                    )
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // 错误提示 / 锁定提示
                    if (lockoutSeconds > 0) {
                        // A running lockout takes precedence over any error text. When neither
                        // applies, the 20 dp spacer stands in for the message line, so the keypad
                        // moves less as messages come and go.
                        Text(
                            text = "保护锁定中：请在 $lockoutSeconds 秒后重试",
                            color = tvError,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    } else if (!errorText.isNullOrEmpty()) {
                        Text(
                            text = errorText,
                            color = tvError,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    } else {
                        Spacer(modifier = Modifier.height(20.dp))
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // 数字键盘 (key 1 带专用焦点请求器)
                    val isLocked = lockoutSeconds > 0
                    // Digit rows 1 to 3 are built from this list. The bottom row is written out by
                    // hand because cancel, 0 and backspace each use their own callbacks, labels
                    // and enable rules. isLocked disables the digit keys and backspace but never
                    // cancel. Cancel's enabled flag depends only on isFirstSetup, and its label
                    // becomes a dash during first setup.
                    val rows = listOf(
                        listOf("1", "2", "3"),
                        listOf("4", "5", "6"),
                        listOf("7", "8", "9")
                    )

                    for (row in rows) {
                        Row(
                            modifier = Modifier.padding(vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            for (key in row) {
                                // Only key 1 gets the focus requester, so the launch effect always
                                // targets the top-left key.
                                val keyModifier = if (key == "1") {
                                    Modifier
                                        .size(76.dp, 56.dp)
                                        .focusRequester(key1FocusRequester)
                                } else {
                                    Modifier.size(76.dp, 56.dp)
                                }

                                // The isLocked check inside onClick repeats the enabled flag, so
                                // onDigit is not called while lockoutSeconds is above zero. Test
                                // tags are "pin_key_" followed by the key id, for example
                                // "pin_key_7".
                                PinKeyButton(
                                    keyId = key,
                                    isSelected = currentSelectedKey == key,
                                    enabled = !isLocked,
                                    onClick = { if (!isLocked) onDigit(key) },
                                    onFocused = { currentSelectedKey = key },
                                    modifier = keyModifier.testTag("pin_key_$key"),
                                    content = { isHighlighted ->
                                        Text(
                                            text = key,
                                            color = if (isHighlighted) tvAmberPrimary else tvTextPrimary,
                                            fontSize = 24.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                )
                            }
                        }
                    }

                    // 最后一排：取消、0、退格
                    Row(
                        modifier = Modifier.padding(vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // 取消键
                        PinKeyButton(
                            keyId = "cancel",
                            isSelected = currentSelectedKey == "cancel",
                            enabled = !isFirstSetup,
                            onClick = { onDismiss() },
                            onFocused = { currentSelectedKey = "cancel" },
                            modifier = Modifier
                                .size(76.dp, 56.dp)
                                .testTag("pin_key_cancel"),
                            content = { isHighlighted ->
                                Text(
                                    text = if (isFirstSetup) "—" else "取消",
                                    color = if (isHighlighted) tvAmberPrimary else tvTextMuted,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        )

                        // 数字0键
                        PinKeyButton(
                            keyId = "0",
                            isSelected = currentSelectedKey == "0",
                            enabled = !isLocked,
                            onClick = { if (!isLocked) onDigit("0") },
                            onFocused = { currentSelectedKey = "0" },
                            modifier = Modifier
                                .size(76.dp, 56.dp)
                                .testTag("pin_key_0")
                        ) { isHighlighted ->
                            Text(
                                text = "0",
                                color = if (isHighlighted) tvAmberPrimary else tvTextPrimary,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // 退格键
                        PinKeyButton(
                            keyId = "backspace",
                            isSelected = currentSelectedKey == "backspace",
                            enabled = !isLocked,
                            onClick = { if (!isLocked) onBackspace() },
                            onFocused = { currentSelectedKey = "backspace" },
                            modifier = Modifier
                                .size(76.dp, 56.dp)
                                .testTag("pin_key_backspace")
                        ) { isHighlighted ->
                            Icon(
                                imageVector = Icons.Default.ArrowBack,
                                contentDescription = "删除",
                                tint = if (isHighlighted) tvAmberPrimary else tvTextMuted,
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one rounded key whose colour, elevation, border width and scale all follow isHighlighted.
 * isHighlighted is true when the parent names this key as selected or when the key itself holds
 * focus.
 */
@Composable
private fun PinKeyButton(
    keyId: String,
    isSelected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (Boolean) -> Unit
) {
    // Set from onFocusChanged, so a key that holds focus is highlighted even if the parent's
    // selected id names another key.
    var hasFocus by remember { mutableStateOf(false) }
    val isHighlighted = isSelected || hasFocus

    // A highlighted key animates to 1.08 times its size, so a 76 by 56 dp key draws at about 82.1
    // by 60.5 dp. Scaling changes only how the key is drawn, not its layout, so neighbouring keys
    // stay in place and the 14 dp gap on each side looks about 3 dp narrower.
    val scale by animateFloatAsState(
        targetValue = if (isHighlighted) 1.08f else 1.0f,
        label = "pin_key_scale"
    )

    // Remembered so the clickable keeps the same interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }

    // onFocusChanged sits before clickable so it observes the focus state of the focusable node
    // that clickable adds. When enabled is false, clickable is not focusable, so disabled keys are
    // skipped by D-pad navigation and cannot gain focus highlight. A click calls onFocused before
    // onClick, so a press moves the selection to this key before the caller's callback runs.
    Surface(
        modifier = modifier
            .scale(scale)
            .onFocusChanged {
                // Follows loss of focus as well as gain, so hasFocus drops when the D-pad moves to
                // another key.
                hasFocus = it.isFocused
                // Only gaining focus updates the parent. Losing focus leaves currentSelectedKey
                // unchanged, so the last focused key stays highlighted through isSelected even
                // when focus is elsewhere.
                if (it.isFocused) {
                    onFocused()
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null, // 除去多余波纹，只响应高亮放大
                enabled = enabled,
                onClick = {
                    onFocused()
                    onClick()
                }
            ),
        shape = RoundedCornerShape(14.dp),
        color = if (isHighlighted) tvCardHighlight else tvSurface,
        tonalElevation = if (isHighlighted) 8.dp else 2.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(
            width = if (isHighlighted) 3.5.dp else 1.dp,
            color = if (isHighlighted) tvAmberPrimary else tvBorder
        )
    ) {
        // Fills the Surface, which the caller's size modifier bounds to 76 by 56 dp, so the label
        // is centred in the key.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The label receives the same highlight flag as the key, so digit text and the
            // backspace icon switch to the accent colour together with the border.
            content(isHighlighted)
        }
    }
}
