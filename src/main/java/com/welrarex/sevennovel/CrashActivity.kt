/*
 * Shows a crash report, taking the text from the "crash_log" intent extra first, then from the
 * saved last_crash.log file, and otherwise a placeholder.
 */
package com.welrarex.sevennovel

import android.os.Bundle

import java.io.File

import unnamed.Id
import unnamed.Jd
import unnamed.Od
import unnamed.ph

class CrashActivity : Id() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        var crashLog = intent.getStringExtra("crash_log")
        if (crashLog == null) {
            val crashFile = File(filesDir, "last_crash.log")
            // A missing file leaves crashLog null, so the placeholder below is used instead.
            if (crashFile.exists()) {
                crashLog = crashFile.readText()
            }
        }
        
        val crashInfo = crashLog ?: "No crash log available"

        Jd.a(this, Od(59784196, ph(crashInfo, 0), true))
    }
}
