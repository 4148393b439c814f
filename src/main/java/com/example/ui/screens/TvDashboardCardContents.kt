/*
 * Draws the labels for six dashboard cards. Each is a stateless composable lambda on BoxScope that
 * the hosting card calls with its focus flag, and each lays out an icon, a spacer and a bold label
 * in a Row. Three of them (parental settings and both temporary unlocks) switch their icon and
 * label to tvAmberPrimary when the flag is true. The other three ignore the flag and always draw
 * in tvBackground. Because they are vals on an object, every caller shares the same lambda
 * instances.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.tvAmberPrimary
import com.example.ui.theme.tvBackground
import com.example.ui.theme.tvTextMuted
import com.example.ui.theme.tvTextPrimary

// Card contents for the dashboard's focusable cards; the Boolean is the card's focus state.
object TvDashboardCardContents {

    /**
     * Unlike the centered cards, this row starts at the left edge and is inset by 16.dp of
     * horizontal padding. Because it fills the card, the icon and label sit at the left,
     * vertically centered.
     */
    internal val parentalSettingsCardContent: @Composable BoxScope.(Boolean) -> Unit = { isFocused ->
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and the label switch to tvAmberPrimary together, so focus highlights the
            // whole row.
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "Parental Settings",
                modifier = Modifier.size(18.dp),
                tint = if (isFocused) tvAmberPrimary else tvTextPrimary
            )
            // The 8.dp gap matches the one in the start guard card. The lock-now card uses 6.dp
            // and the temporary unlock cards use 4.dp.
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "家长控制中心 (PIN)",
                color = if (isFocused) tvAmberPrimary else tvTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * The focus flag is ignored here: icon and label stay tvBackground whether focused or not, so
     * any focus cue has to come from the card that hosts this content.
     */
    internal val startGuardCardContent: @Composable BoxScope.(Boolean) -> Unit = { _ ->
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Tv,
                contentDescription = "Start Guard",
                modifier = Modifier.size(20.dp),
                tint = tvBackground
            )
            Spacer(modifier = Modifier.width(8.dp))
            // At 15.sp, this label is one step larger than the 14.sp labels of the parental and
            // lock-now cards.
            Text(
                text = "开启后台守护 · 退出看电视 (不占屏幕)",
                color = tvBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Like the start guard card, this content ignores the focus flag and always draws in
     * tvBackground. The two differ only in icon, icon size (18.dp vs 20.dp), gap (6.dp vs 8.dp)
     * and label size (14.sp vs 15.sp).
     */
    internal val lockNowCardContent: @Composable BoxScope.(Boolean) -> Unit = { _ ->
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "Trigger",
                modifier = Modifier.size(18.dp),
                tint = tvBackground
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "立即弹题测试",
                color = tvBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * This card has the smallest sizing of all six: a 14.dp icon, a 4.dp gap and an 11.sp label.
     */
    internal val tempUnlock30CardContent: @Composable BoxScope.(Boolean) -> Unit = { isFocused ->
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null description marks the icon as decorative, so accessibility services read
            // only the label. Unfocused, the icon is tvTextMuted while the label is tvTextPrimary,
            // so the icon stays dimmer until focus turns both amber.
            Icon(
                imageVector = Icons.Default.LockOpen,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (isFocused) tvAmberPrimary else tvTextMuted
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "临时免打扰 30分",
                color = if (isFocused) tvAmberPrimary else tvTextPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * This is identical to tempUnlock30CardContent except for the number in the label. Any styling
     * change made to one should be copied to the other, or the two cards will no longer match.
     */
    internal val tempUnlock60CardContent: @Composable BoxScope.(Boolean) -> Unit = { isFocused ->
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.LockOpen,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (isFocused) tvAmberPrimary else tvTextMuted
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "临时免打扰 60分",
                color = if (isFocused) tvAmberPrimary else tvTextPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Unlike the other five, this Row has no fillMaxSize, so it wraps its content.
     * Arrangement.Start therefore has no visible effect, and the row's place inside the card comes
     * from the hosting Box's content alignment, not from this Row. The 28.dp padding widens the
     * wrapped row on both sides.
     */
    internal val blockUnlockCardContent: @Composable BoxScope.(Boolean) -> Unit = { _ ->
        Row(
            modifier = Modifier.padding(horizontal = 28.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This card has the largest sizing of all six: a 20.dp icon and a 16.sp label. Like
            // the start guard and lock-now cards, its colours stay tvBackground regardless of
            // focus.
            Icon(
                imageVector = Icons.Default.LockOpen,
                contentDescription = "Unlock",
                modifier = Modifier.size(20.dp),
                tint = tvBackground
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "家长密码临时解锁",
                color = tvBackground,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
