/*
 * Answers whether a moment falls inside a weekly availability map of 336 half-hour slots, and
 * builds on that the two mode decisions, the next allowed moment and a readable summary. A blank
 * string counts as available before any parsing. Any other input passes through normalize, which
 * turns a string of the wrong length or with characters other than 0 and 1 into an all-available
 * map. slotIndex turns a Calendar into a map index through dayIndex, and isAllowed reads that
 * index. The object holds no state.
 */
package com.example.domain.schedule

import java.util.Calendar

/**
 * 管控时间评估器
 *
 * - scheduleMode = control：不在「可用时段」内时 isFreeNow 返回 true
 * - scheduleMode = allow（白名单）：不在「可用时段」内时 isBlockedNow 返回 true
 * - scheduleMode = off：两种策略均不做时段限制
 *
 * 可用时段槽位格式（固定 336 位，长度或字符非法时视为全 1）：
 * 336 个 30 分钟槽对应每周 7 天 × 0:00-24:00
 * 槽索引 day * 48 + slotIndex，slotIndex = 小时 * 2 + (分钟 / 30)
 */
object ScheduleEvaluator {

    const val MODE_OFF = "off"
    const val MODE_CONTROL = "control"
    const val MODE_ALLOW = "allow"

    const val SLOTS_PER_DAY = 48
    const val DAYS = 7
    /**
     * 7 × 48 = 336, the only length normalize accepts.
     */
    const val TOTAL_SLOTS = SLOTS_PER_DAY * DAYS

    /** 规范化槽位字符串，非法格式视为「全天可用」 */
    fun normalize(slots: String): String {
        if (slots.length != TOTAL_SLOTS) return "1".repeat(TOTAL_SLOTS)
        if (slots.any { it != '0' && it != '1' }) return "1".repeat(TOTAL_SLOTS)
        return slots
    }

    /**
     * Blank counts as all-day, and so does a malformed string, because normalize turns it into all
     * ones.
     */
    fun isAllDay(slots: String): Boolean =
        slots.isBlank() || normalize(slots).all { it == '1' }

    /**
     * Unlike isAllDay, this does not normalize, so a malformed string is never reported as none.
     */
    fun isNone(slots: String): Boolean =
        slots.length == TOTAL_SLOTS && slots.all { it == '0' }

    /** 将 Calendar 转换为「周一=0 … 周日=6」 */
    fun dayIndex(calendar: Calendar): Int {
        // Calendar.MONDAY = 2 … Calendar.SUNDAY = 1
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % DAYS
    }

    fun slotIndex(calendar: Calendar): Int {
        val minuteOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        // HOUR_OF_DAY and MINUTE already keep this within 0..47. For example, Tuesday 14:45 gives
        // 885 minutes and slot 29, so the index is 1 * 48 + 29 = 77.
        val halfHour = (minuteOfDay / 30).coerceIn(0, SLOTS_PER_DAY - 1)
        return dayIndex(calendar) * SLOTS_PER_DAY + halfHour
    }

    /** 当前时刻是否属于可用时段（无可用时段配置视为全天可用） */
    fun isAllowed(slots: String, calendar: Calendar = Calendar.getInstance()): Boolean {
        if (slots.isBlank()) return true
        val s = normalize(slots)
        return s[slotIndex(calendar)] == '1'
    }

    // ── 业务判定 ──

    /** 管控模式：当前时刻不在可用时段内 */
    fun isFreeNow(mode: String, slots: String): Boolean =
        mode == MODE_CONTROL && !isAllowed(slots)

    /** 白名单模式：当前时段不在可用时段内则阻断被控应用 */
    fun isBlockedNow(mode: String, slots: String): Boolean =
        mode == MODE_ALLOW && !isAllowed(slots)

    /** 下一个进入可用时段的时刻（毫秒），无可用时段或全天可用返回 null */
    fun nextAllowedAt(slots: String, from: Calendar = Calendar.getInstance()): Long? {
        if (slots.isBlank() || isAllDay(slots)) return null
        // Works on a clone so the caller's Calendar is not moved.
        val cursor = from.clone() as Calendar
        cursor.set(Calendar.SECOND, 0)
        cursor.set(Calendar.MILLISECOND, 0)
        val remainder = cursor.get(Calendar.MINUTE) % 30
        // Rounds up to the next half-hour boundary strictly after from, so the slot holding from
        // is never returned. For example, 09:10 becomes 09:30, and 09:00:20 also becomes 09:30
        // because its seconds were dropped first.
        if (remainder != 0) cursor.add(Calendar.MINUTE, 30 - remainder) else cursor.add(Calendar.MINUTE, 30)
        // 最多向后扫描两周
        repeat(TOTAL_SLOTS * 2) {
            if (isAllowed(slots, cursor)) return cursor.timeInMillis
            cursor.add(Calendar.MINUTE, 30)
        }
        // Reached only when none of the 672 scanned slots, two full weeks, is set, as with an
        // all-zero map.
        return null
    }

    /** 生成可读描述，如「周一 09:00-12:00；周二 14:00-18:00」 */
    fun describe(slots: String): String {
        if (slots.isBlank() || isAllDay(slots)) return "全天可用"
        if (isNone(slots)) return "未设置可用时段"
        val s = normalize(slots)
        val dayNames = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        val parts = mutableListOf<String>()
        for (day in 0 until DAYS) {
            val base = day * SLOTS_PER_DAY
            val ranges = mutableListOf<String>()
            var i = 0
            while (i < SLOTS_PER_DAY) {
                // Each run of consecutive 1s within one day becomes one range, and i stops on the
                // first 0 or at 48, which is exclusive. Slots 18 to 23 therefore print as
                // 09:00-12:00. A run never continues past midnight into the next day.
                if (s[base + i] == '1') {
                    val start = i
                    while (i < SLOTS_PER_DAY && s[base + i] == '1') i++
                    ranges.add("${formatSlot(start)}-${formatSlot(i)}")
                } else i++
            }
            if (ranges.isNotEmpty()) {
                parts.add("${dayNames[day]} ${ranges.joinToString("、")}")
            }
        }
        return if (parts.isEmpty()) "未设置可用时段" else parts.joinToString("；")
    }

    private fun formatSlot(offsetSlots: Int): String {
        // Allows 48 so that a run ending with the day prints as 24:00. For example, 35 gives hour
        // 17 plus 30, which is 17:30.
        val o = offsetSlots.coerceIn(0, SLOTS_PER_DAY)
        val hour = o / 2
        val minute = if (o % 2 == 0) "00" else "30"
        return "%02d:%s".format(hour, minute)
    }

    /** 预设模板：all / weekday_evening / weekend / none */
    fun template(name: String): String {
        val arr = CharArray(TOTAL_SLOTS) { '0' }
        // Unknown names fall through to all-available, the same as all.
        when (name) {
            "all" -> return "1".repeat(TOTAL_SLOTS)
            "weekday_evening" -> {
                for (day in 0..4) {
                    // Slots 35 through 42 inclusive are eight half-hours, and the next loop also
                    // opens Saturday and Sunday in full.
                    for (s in 35..42) arr[day * SLOTS_PER_DAY + s] = '1' // 17:30-21:30
                }
                for (day in 5..6) for (s in 0 until SLOTS_PER_DAY) arr[day * SLOTS_PER_DAY + s] = '1'
            }
            "weekend" -> for (day in 5..6) for (s in 0 until SLOTS_PER_DAY) arr[day * SLOTS_PER_DAY + s] = '1'
            "none" -> return "0".repeat(TOTAL_SLOTS)
            else -> return "1".repeat(TOTAL_SLOTS)
        }
        return String(arr)
    }
}
