/*
 * Picks the first screen to show at launch, opens it, and finishes itself. onCreate starts a
 * lifecycle coroutine that runs routeAfterUpdate. That method runs migrations, reads stored
 * credentials, then reads the category-setup flag, and opens one destination. Each step rethrows
 * cancellation, while other failures are logged and lead to a fallback route instead of a crash.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.migration.AppDataMigrationManager
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class LauncherActivity : ResponsiveTvActivity() {
    private companion object {
        const val TAG = "LauncherActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            try {
                routeAfterUpdate()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops with the lifecycle rather than
                // being handled as a routing failure.
                throw e
            } catch (t: Throwable) {
                Log.e(TAG, "Startup routing failed", t)
                // Falls back to login choice only while the activity is still alive, so no screen
                // is started from a finishing activity.
                if (!isFinishing && !isDestroyed) openAndFinish(ProviderLoginChoiceActivity::class.java)
            }
        }
    }

    private suspend fun routeAfterUpdate() {
        // Runs before any preference is read; a failed migration is logged and startup continues.
        optionalStep("application data migrations") {
            AppDataMigrationManager.runRequiredMigrations(this@LauncherActivity)
        }
        // Unreadable stored credentials are treated like a missing session.
        val creds = try {
            AppPrefs.credsFlow(this).first()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.e(TAG, "Stored credentials could not be read", t)
            null
        }
        if (creds == null) {
            // Without a session, users who have saved accounts go to the account list, and
            // everyone else goes to the login choice.
            val destination = if (ProviderAccountsStore.hasSavedAccountsNow(this@LauncherActivity)) {
                ProviderAccountsActivity::class.java
            } else {
                ProviderLoginChoiceActivity::class.java
            }
            openAndFinish(destination)
            return
        }

        val setupDone = try {
            AppPrefs.mediaCategorySetupDoneFlow(this).first()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.e(TAG, "Category setup preference could not be read", t)
            // An unreadable setup flag counts as done, so a read error never forces the setup
            // screen.
            true
        }
        if (!setupDone) {
            startActivity(
                Intent(this, StartupCategorySetupActivity::class.java)
                    .putExtra("extra_setup_mode", true)
            )
            finish()
            return
        }

        // A failed staleness check is logged and does not stop Home from opening.
        optionalStep("stale catalog check") { SyncScheduler.kickIfStale(this@LauncherActivity) }
        openAndFinish(HomeActivity::class.java)
    }

    /**
     * Logs any failure of block except cancellation, so a broken optional step never stops
     * routing.
     */
    private suspend fun optionalStep(name: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.e(TAG, "Optional startup step failed: $name", t)
        }
    }

    private fun openAndFinish(destination: Class<*>) {
        startActivity(Intent(this, destination))
        // Finishing right after starting removes the launcher from the back stack, so Back from
        // the destination does not return here.
        finish()
    }
}
