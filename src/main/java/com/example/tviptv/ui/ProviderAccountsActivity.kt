/*
 * Lists the saved accounts with the most recently used first, followed by action rows, and
 * rebuilds the list on every resume. Short presses go to onRow and long presses to onRowLong. Both
 * read the row at the given adapter position and act on its payload. Switching, signing out and
 * removing all call resetProviderCaches right after the account store changes.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivitySectionBinding
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.localization.uiText
import com.example.tviptv.providers.ProviderAccount
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.screens.RowItem
import com.example.tviptv.ui.screens.SimpleRowAdapter
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.launch

/**
 * The saved provider accounts: OK switches to one (then Home), long OK removes one with its
 * catalog database; the last rows add a provider and sign out of the active one.
 */
class ProviderAccountsActivity : ResponsiveTvActivity() {
    private lateinit var b: ActivitySectionBinding
    private val adapter = SimpleRowAdapter(::onRow, ::onRowLong)

    /**
     * Marker payloads for the two trailing action rows. onRow tells them apart from
     * ProviderAccount payloads by identity.
     */
    private object AddProvider
    private object SignOut

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySectionBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = uiText(this, R.string.label_provider_accounts)
        b.rv.layoutManager = LinearLayoutManager(this)
        b.rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here, not only in onCreate, picks up accounts added in the login screens this
        // activity starts.
        show()
    }

    private fun show() {
        // This is null when no account is active, and in that case the sign-out row below is
        // dropped.
        val activeId = ProviderAccountsStore.activeAccountNow(this)?.id
        // Sorting example: accounts with lastUsedAt 300 and 100 are listed 300 first. For the
        // active Xtream account the detail reads active label • Xtream label • base URL • user
        // name, and listOfNotNull drops any null part.
        val rows = ProviderAccountsStore.accountsNow(this).sortedByDescending { it.lastUsedAt }.map { account ->
            val active = account.id == activeId
            val detail = listOfNotNull(
                uiText(this, R.string.provider_accounts_active).takeIf { active },
                if (account.isStalker) uiText(this, R.string.label_stalker_login) else uiText(this, R.string.label_xtream_login),
                account.baseUrl,
                account.username,
            ).joinToString(" • ")
            // The account itself is the payload, so onRow can activate it by id.
            RowItem(account.name, detail, account, selected = active)
        } + listOfNotNull(
            RowItem(uiText(this, R.string.provider_accounts_add), payload = AddProvider),
            RowItem(uiText(this, R.string.provider_accounts_sign_out), payload = SignOut).takeIf { activeId != null },
        )
        adapter.submit(rows)
        // Posted so that focus is requested after the RecyclerView has laid out the new rows,
        // landing on the first visible row.
        b.rv.post { b.rv.getChildAt(0)?.requestFocus() }
    }

    private fun onRow(position: Int) {
        // A position outside the list gives a null payload, which matches no branch, so nothing
        // happens.
        when (val payload = adapter.getOrNull(position)?.payload) {
            AddProvider -> startActivity(Intent(this, ProviderLoginChoiceActivity::class.java))
            // Clears the active account, then the caches and scheduled session work, and stays on
            // this screen. show() then redraws the list without the sign-out row.
            SignOut -> lifecycleScope.launch {
                ProviderAccountsStore.activate(this@ProviderAccountsActivity, null)
                resetProviderCaches()
                SyncScheduler.cancelProviderSessionWork(this@ProviderAccountsActivity)
                show()
            }
            is ProviderAccount -> lifecycleScope.launch {
                ProviderAccountsStore.activate(this@ProviderAccountsActivity, payload.id)
                resetProviderCaches()
                SyncScheduler.cancelProviderSessionWork(this@ProviderAccountsActivity)
                openAfterLogin()
            }
        }
    }

    private fun onRowLong(position: Int) {
        // Only account rows can be removed. The action rows carry other payloads, so the method
        // returns here for them.
        val account = adapter.getOrNull(position)?.payload as? ProviderAccount ?: return
        // A null result from remove ends the method, leaving caches and databases untouched.
        val removed = ProviderAccountsStore.remove(this, account.id) ?: return
        resetProviderCaches()
        // Deletes the removed account's own catalog database, using the name that account stored.
        CatalogDatabase.deleteProviderDatabase(this, removed.catalogDatabase)
        DeltaToast.show(this, uiText(this, R.string.provider_accounts_removed, removed.name))
        show()
    }
}
