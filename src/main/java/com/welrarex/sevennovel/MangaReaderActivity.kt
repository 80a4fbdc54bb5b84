/*
 * Hosts the manga reader screen in an activity that keeps the display awake and passes its launch
 * extras straight into MangaReaderScreen. Generic motion events take one of two paths. When the
 * rotary compatibility preference is on and RotaryInput yields a converted event, only that copy
 * is dispatched. Otherwise the original goes through normal dispatch, and then to
 * RotaryInput.dispatchFallback if nothing consumed it.
 */
package com.welrarex.sevennovel

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.compose.setContent
import unnamed.AppSettings
import unnamed.BaseActivity
import unnamed.RotaryInput

class MangaReaderActivity : BaseActivity() {
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (AppSettings.prefs(this).getBoolean("xiaomi_rotary_compat", false)) {
            val compatEvent = RotaryInput.toCompatEvent(event)
            if (compatEvent != null) {
                try {
                    // On this path the original event is never dispatched, and the converted copy
                    // is recycled in finally so it is released even if dispatch throws.
                    return super.dispatchGenericMotionEvent(compatEvent)
                } finally {
                    compatEvent.recycle()
                }
            }
        }
        if (super.dispatchGenericMotionEvent(event)) return true
        // The fallback gets a lambda that calls the superclass dispatch, so whatever it dispatches
        // skips this override's compatibility branch.
        return RotaryInput.dispatchFallback(event) { super.dispatchGenericMotionEvent(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Absent extras become empty strings, so nothing passed to the screen is null.
        val bookId = intent.getStringExtra("bookId") ?: ""
        val bookTitle = intent.getStringExtra("bookTitle") ?: ""
        val chapterId = intent.getStringExtra("chapterId") ?: ""
        val chapterTitle = intent.getStringExtra("chapterTitle") ?: ""
        val savedSource = intent.getStringExtra("source") ?: ""
        // A blank source, including an absent one, falls back to the fixed default source name.
        val source = if (savedSource.isBlank()) "lizimanha" else savedSource
        val isLocal = intent.getBooleanExtra("isLocal", false)
        setContent {
            MangaReaderScreen(
                bookId = bookId,
                chapterId = chapterId,
                chapterTitle = chapterTitle,
                bookTitle = bookTitle,
                source = source,
                isLocal = isLocal,
                hostActivity = this,
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity at once and consumes the key, so the default back
            // handling never runs.
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (RotaryInput.interceptMotion(event)) {
            return true
        }
        return super.onGenericMotionEvent(event)
    }
}
