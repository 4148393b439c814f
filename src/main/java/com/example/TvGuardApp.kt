/*
 * Process-wide startup hook that runs before any activity or service of the app and only prepares
 * time tracking and the watchdog.
 */
package com.example

import android.app.Application
import com.example.domain.time.MonotonicTime
import com.example.domain.timer.WatchdogScheduler

class TvGuardApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 先初始化单调时间基准，再确保守护调度已安排。
        MonotonicTime.init(this)
        WatchdogScheduler.ensureScheduled(this)
    }
}
