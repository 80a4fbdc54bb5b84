/*
 * Runs app startup before the main content is shown. It installs a crash handler built from the
 * application context and copies the saved time-display, UI-scale, theme and keep-screen-on
 * preferences into KT fields. It then builds an image loader, which it stores in xc.f, and finally
 * calls Jd.a.
 */
package com.welrarex.sevennovel

import android.graphics.Bitmap
import android.os.Bundle

import com.welrarex.sevennovel.data.SignUtils

import unnamed.Bh
import unnamed.EB
import unnamed.Id
import unnamed.Jd
import unnamed.KT
import unnamed.Nv
import unnamed.O1
import unnamed.Od
import unnamed.Qi
import unnamed.t6
import unnamed.uh
import unnamed.xc
import unnamed.y
import unnamed.z6

class MainActivity : Id() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val context = applicationContext
        Thread.getDefaultUncaughtExceptionHandler()
        // The handler is installed before super.onCreate, so exceptions thrown during the rest of
        // startup also reach it.
        Thread.setDefaultUncaughtExceptionHandler(uh(context))
        
        super.onCreate(savedInstanceState)
        
        SignUtils.setAppContext(applicationContext)
        
        t6.c = EB(this, 0)
        t6.d = EB(this, 1)
        
        KT.b.setValue(KT.l(this).getBoolean("show_time", true))
        val scale = KT.l(this).getFloat("ui_scale", 1.0f)
        // The stored scale is clamped, so a saved 2.0 becomes 1.4 and 0.5 becomes 0.7.
        KT.c.i(scale.coerceIn(0.7f, 1.4f))
        
        val savedThemeIndex = KT.l(this).getInt("theme_color", 0)
        val themes = z6.entries
        // A stored index outside the theme entries, such as -1, falls back to GOLD instead of
        // throwing.
        val theme = if (savedThemeIndex in 0..themes.lastIndex) themes[savedThemeIndex] else z6.GOLD
        KT.a.setValue(theme)
        KT.d.setValue(KT.l(this).getBoolean("download_keep_screen_on", true))
        
        // 初始化单例 ImageLoader
        try {
            val builder = O1(this)
            builder.f = Nv.B(EB(this, 2))
            // 位图格式 RGB_565
            val rgbDefaults = Qi.a(builder.e as Qi, null, Bitmap.Config.RGB_565, false, 32703)
            builder.e = rgbDefaults
            builder.e = Qi.a(rgbDefaults, null, null, true, 32511)
            builder.e = Qi.a(builder.e as Qi, Bh(100), null, false, 32751)
            val imageLoader = builder.c()
            synchronized(xc::class.java) {
                xc.f = imageLoader
            }
        } catch (e: Throwable) {
            // 初始化失败时忽略
        }
        
        Jd.a(this, Od(1003902072, y(9, this), true))
    }
}
