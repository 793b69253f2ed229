/*
 * Installs a printing default uncaught-exception handler when the JUnit run starts. An exception
 * on a stray thread then leaves a stack trace on stderr and the run continues.
 */
package com.example.tviptv

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * The test JVM has no default uncaught-exception handler, so CrashReporter (installed by every
 * test's TvIptvApp) would end the whole run with exit status 2 when a thread left over from an
 * earlier test throws. This gives it one to hand the exception on to: it prints the exception.
 */
class PrintUncaughtExceptions : RunListener() {
    override fun testRunStarted(description: Description?) {
        // This is set once for the whole run, so any test that replaces the default handler has to
        // put it back, as TvIptvAppTest does in its finally block.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("Uncaught exception in thread ${thread.name}:")
            e.printStackTrace()
        }
    }
}
