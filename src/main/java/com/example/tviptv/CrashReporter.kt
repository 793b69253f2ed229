/*
 * Installs a process-wide handler for uncaught exceptions. It writes the thread name and stack
 * trace, redacted, to an app-private file, logs the exception, then passes it to the handler that
 * was registered before install ran, or exits.
 */
package com.example.tviptv

import android.app.Application
import android.content.Context
import android.util.Log
import com.example.tviptv.security.SensitiveDataRedactor
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess
import kotlin.text.Charsets

object CrashReporter {
    private const val TAG = "TvIptvCrash"

    fun install(app: Application) {
        // Captured before replacing it so crash handling still chains to the earlier handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            val text = buildString {
                appendLine("Thread: ${t.name}")
                val sw = StringWriter()
                PrintWriter(sw).use { pw -> e.printStackTrace(pw) }
                append(sw.toString())
            }
            val safeText = SensitiveDataRedactor.redact(text)
            // Write failures are swallowed so the crash still reaches the previous handler. MODE_PRIVATE
            // overwrites the file, so only the latest crash is kept.
            runCatching {
                app.openFileOutput("last_crash.txt", Context.MODE_PRIVATE).use { out ->
                    out.write(safeText.toByteArray(Charsets.UTF_8))
                }
            }
            Log.e(TAG, "Uncaught exception", e)
            // Exit code 2 is used only when no earlier handler existed.
            previous?.uncaughtException(t, e) ?: exitProcess(2)
        }
    }
}
