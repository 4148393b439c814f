/*
 * Shows and removes a single full-screen lock window added straight to the WindowManager, so it
 * covers whatever app is in front. The first show builds the view tree and keeps references to the
 * root, the window manager and the two text labels; while those exist, a later show only swaps the
 * text. hide removes the window and clears every reference, and the unlock button calls hide
 * before starting MainActivity with the lock action. Both public methods post their work to the
 * main looper, so calls from any thread run there in the order they were posted.
 */
package com.example.domain.enforcement

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 系统级拦截遮罩：直接用 WindowManager 浮在自家应用或其它 App 之上。
 *
 * [show] 一张全屏遮罩，点击“家长密码解锁”会撤掉遮罩并拉起家长守卫；
 * [hide] 撤掉它。
 *
 * 必须在主线程操作 WindowManager，因此对外方法都会切回 main。
 */
object GateOverlay {

    /**
     * Bound to the main looper so that view and window work requested from background threads runs
     * on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var isShowing: Boolean = false
    private var rootView: LinearLayout? = null
    private var windowManager: WindowManager? = null
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null

    fun isShowing(): Boolean = isShowing

    fun show(context: Context, title: String, subtitle: String) {
        // Without overlay permission nothing is posted, so isShowing and the stored views stay as
        // they were.
        if (!Settings.canDrawOverlays(context)) return
        // The window and the click handler keep the application context rather than any activity
        // that was passed in.
        val appContext = context.applicationContext
        mainHandler.post {
            // 已经显示：只更新文案
            val existingTitle = titleView
            // A non-null titleView marks a window that is already attached, so repeated show calls
            // update the labels instead of stacking a second window.
            if (existingTitle != null) {
                existingTitle.text = title
                subtitleView?.text = subtitle
                return@post
            }
            val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                ?: return@post

            val container = LinearLayout(appContext).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundColor(Color.parseColor("#F20B1120"))
                isFocusable = true
                isFocusableInTouchMode = true
                setPadding(80, 80, 80, 80)
            }

            val iconView = TextView(appContext).apply {
                text = "🔒"
                textSize = 64f
                gravity = Gravity.CENTER
            }
            val titleLabel = TextView(appContext).apply {
                text = title
                textSize = 34f
                setTextColor(Color.parseColor("#F8FAFC"))
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
            }
            val subtitleLabel = TextView(appContext).apply {
                text = subtitle
                textSize = 18f
                setTextColor(Color.parseColor("#94A3B8"))
                gravity = Gravity.CENTER
                setPadding(0, 20, 0, 44)
            }
            val unlockButton = Button(appContext).apply {
                text = "家长密码解锁"
                textSize = 18f
                isFocusable = true
                isFocusableInTouchMode = true
                // hide only posts its work, so the window comes down after this click handler
                // returns, while the activity launch starts right away.
                setOnClickListener {
                    hide()
                    launchParentGate(appContext)
                }
            }

            container.addView(iconView)
            container.addView(titleLabel)
            container.addView(subtitleLabel)
            container.addView(unlockButton)

            // Full screen in both directions, using TYPE_APPLICATION_OVERLAY from Android O on and
            // TYPE_PHONE before it; with no NOT_FOCUSABLE flag the window can take key input, and
            // KEEP_SCREEN_ON keeps the display awake while it is shown.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                },
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.CENTER
            }

            // The fields are stored only after addView succeeds, so a failed add leaves them null
            // and the next show builds a fresh window.
            try {
                wm.addView(container, params)
                rootView = container
                windowManager = wm
                titleView = titleLabel
                subtitleView = subtitleLabel
                isShowing = true
                // Focus goes to the button so that a remote or keyboard confirm key reaches unlock
                // directly.
                unlockButton.requestFocus()
            } catch (_: Exception) {
                isShowing = false
            }
        }
    }

    fun hide() {
        mainHandler.post {
            // A null root means nothing is attached, so a repeated hide does nothing.
            val v = rootView ?: return@post
            // Removal errors are swallowed and the fields are cleared regardless, so after this
            // block the overlay always reads as hidden.
            try {
                windowManager?.removeView(v)
            } catch (_: Exception) {
                // ignore
            }
            rootView = null
            windowManager = null
            titleView = null
            subtitleView = null
            isShowing = false
        }
    }

    /**
     * NEW_TASK is required because the context is the application context; CLEAR_TOP with
     * SINGLE_TOP reuses an existing MainActivity on top of the stack instead of creating another,
     * and a failed launch is silently ignored.
     */
    private fun launchParentGate(context: Context) {
        try {
            val intent = Intent(context, com.example.MainActivity::class.java).apply {
                action = "com.example.action.TRIGGER_LOCK"
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            }
            context.startActivity(intent)
        } catch (_: Exception) {
        }
    }
}
