/*
 * Builds a D-pad-driven settings screen in which a left list of eight page ids decides which cards
 * and controls on the right are visible, and the last opened page is stored so the screen reopens
 * on it. When the view is created the spinners are filled first, then each stored preference is
 * read once in a view-scoped coroutine and copied into its widget. Each save button reads its
 * widgets back, applies defaults or clamps, and writes through AppPrefs. Network save, cache clear
 * and manual refresh all reset NetworkModule, IptvCloudClient and ServiceLocator before
 * continuing. Backup export, backup import and diagnostics export go through system document
 * pickers, which are registered as fields because result launchers must be registered before the
 * fragment is created.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.BuildConfig
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.backup.BackupManager
import com.example.tviptv.cache.CacheManager
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.databinding.FragmentSettingsBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.epg.EpgRefreshScheduler
import com.example.tviptv.localization.AppLanguageManager
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.DeviceIdentityStore
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.player.PlayerRuntimeSettings
import com.example.tviptv.security.SensitiveDataRedactor
import com.example.tviptv.subtitles.OpenSubtitlesLanguageCatalog
import com.example.tviptv.subtitles.SubtitleStore
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.DvrRecordingsActivity
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.ProviderAccountsActivity
import com.example.tviptv.ui.epg.EpgMappingsActivity
import com.example.tviptv.ui.epg.EpgRemindersActivity
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.network.DeviceCompatibilityActivity
import com.example.tviptv.ui.profiles.ProfilesActivity
import com.example.tviptv.ui.tv.ManageMediaCategoriesActivity
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import com.example.tviptv.ui.tv.TvManageCategoriesActivity
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.util.TvFocusMemory
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Fragment whose view is inflated from fragment_settings and accessed through a view binding that
 * exists only while the view does.
 */
class SettingsFragment : Fragment(R.layout.fragment_settings) {

  companion object {
    fun newInstance(): SettingsFragment = SettingsFragment()

    /**
     * Key under which TvFocusMemory keeps the last opened page id; setupSettingsNavigation reads
     * it once, and every openPage call writes it.
     */
    private const val SETTINGS_FOCUS_SCOPE = "settings_category"
  }

  /**
   * Set in onViewCreated and cleared in onDestroyView; code that resumes after a suspension checks
   * this field, because b throws NullPointerException once it is null.
   */
  private var _b: FragmentSettingsBinding? = null
  private val b get() = _b!!

  /**
   * Ordered subtitle language codes, where order means preference; it holds the catalog defaults
   * until the stored value is loaded, and afterwards only the picker's Save button replaces it.
   */
  private var selectedSubtitleLanguageCodes: List<String> = OpenSubtitlesLanguageCatalog.defaultCodes

  /**
   * A null uri means the user cancelled the picker. The export runs in the fragment's scope rather
   * than the view's, so it is not cancelled when only the view is destroyed.
   */
  private val exportLauncher =
    registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
      if (uri == null) return@registerForActivityResult
      lifecycleScope.launch { exportBackup(uri) }
    }

  /**
   * Opens an existing document and hands it to importBackup; a cancelled picker returns null and
   * does nothing.
   */
  private val importLauncher =
    registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      if (uri == null) return@registerForActivityResult
      lifecycleScope.launch { importBackup(uri) }
    }

  private val diagnosticsLauncher =
    registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
      if (uri == null) return@registerForActivityResult
      // A failed write, or a stream that can't be opened, is shown as an error.
      lifecycleScope.launch {
        val ctx = context ?: return@launch
        // The text is built on the main thread, because it needs requireContext and uiText; only
        // the stream write moves to the IO dispatcher.
        val text = diagnosticsText()
        val written = withContext(Dispatchers.IO) {
          runCatching {
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
          }.getOrNull()
        }
        if (written == null) toast(uiText(R.string.runtime_diagnostics_export_failed))
      }
    }

  /**
   * Navigation is set up before anything else, because openPage toggles the visibility of views
   * that the rest of this method fills.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    _b = FragmentSettingsBinding.bind(view)
    setupSettingsNavigation()

    // Both fields are opened with the remote's confirm key rather than by touch; see
    // setupTvTextInput.
    setupTvTextInput(b.etMaxRetries)
    setupTvTextInput(b.etAudioLangs)

    // Explicit up and down targets follow the layout order: the live buffer spinner sits between
    // the DVR checkbox and the decoder spinner, and the decoder spinner sits between the live
    // buffer spinner and the retries field.
    setupTvSpinnerNavigation(b.spLiveBuffer, b.cbDvrEnabled, b.spDecoderMode)
    setupTvSpinnerNavigation(b.spDecoderMode, b.spLiveBuffer, b.etMaxRetries)

    // First is the stored id and second is the spinner label; a spinner position equals an index
    // into this list, which is how both loading and saving map between the two.
    val dohProviders = listOf(
      "cloudflare" to "Cloudflare (1.1.1.1)",
      "google" to "Google (8.8.8.8)",
      "quad9" to "Quad9 (9.9.9.9)"
    )
    b.spDohProvider.adapter = simpleSpinnerAdapter(dohProviders.map { it.second })

    // Same id-to-label pairing as the DNS provider list; index 0 ("stable") is the fallback for
    // unknown stored values.
    val liveBufferOptions = listOf(
      "stable" to uiText(R.string.runtime_stable),
      "fast" to uiText(R.string.runtime_fast_zap)
    )
    b.spLiveBuffer.adapter = simpleSpinnerAdapter(liveBufferOptions.map { it.second })

    // The decoder mode is stored as the enum value; the label order here is the spinner order.
    val decoderOptions = listOf(
      PlayerRuntimeSettings.DecoderMode.AUTO to uiText(R.string.runtime_auto_recommended),
      PlayerRuntimeSettings.DecoderMode.COMPATIBILITY to uiText(R.string.runtime_prefer_compatibility_decoders),
      PlayerRuntimeSettings.DecoderMode.PLATFORM_ONLY to uiText(R.string.runtime_platform_decoders_only)
    )
    b.spDecoderMode.adapter = simpleSpinnerAdapter(decoderOptions.map { it.second })

    // Read synchronously from PlayerRuntimeSettings rather than in the coroutine below; a mode not
    // in the list gives indexOfFirst -1, which is mapped to 0 (AUTO).
    val initDecoder = PlayerRuntimeSettings.decoderMode(requireContext())
    val initDecoderIndex = decoderOptions.indexOfFirst { it.first == initDecoder }.let {
      if (it < 0) 0 else it
    }
    b.spDecoderMode.setSelection(initDecoderIndex)

    // Each preference is read once with first(); changes made elsewhere while this screen is open
    // are not reflected until the values are loaded again. The loading ends with the view.
    viewLifecycleOwner.lifecycleScope.launch {
      // A null context means the fragment is detached, and nothing is loaded.
      val ctx = context ?: return@launch

      // The OpenSubtitles credentials are shown exactly as stored, including the password.
      b.etOsubApiKey.setText(AppPrefs.osubApiKeyFlow(ctx).first())
      b.etOsubUser.setText(AppPrefs.osubUserFlow(ctx).first())
      b.etOsubPass.setText(AppPrefs.osubPassFlow(ctx).first())

      val fontPct = AppPrefs.subtitleFontPctFlow(ctx).first()
      b.tvSubSizeValue.text = uiText(R.string.runtime_value_62b60d82, fontPct)
      b.cbSubAuto.isChecked = AppPrefs.subtitleAutoFlow(ctx).first()
      // The stored value is normalized before it becomes the working selection that the picker
      // starts from.
      selectedSubtitleLanguageCodes = OpenSubtitlesLanguageCatalog.normalizeSelection(
        AppPrefs.subtitleLangsFlow(ctx).first()
      )
      updateSubtitleLanguagesButton()
      b.cbSubOutline.isChecked = AppPrefs.subtitleOutlineFlow(ctx).first()
      b.etSubPaddingPct.setText(AppPrefs.subtitlePaddingPctFlow(ctx).first().toString())
      b.etSubDelayMs.setText(AppPrefs.subtitleDelayMsFlow(ctx).first().toString())
      b.etSubCacheDays.setText(AppPrefs.subtitleCacheDaysFlow(ctx).first().toString())
      b.etSubCacheMaxMb.setText(AppPrefs.subtitleCacheMaxMbFlow(ctx).first().toString())

      b.cbAudioAuto.isChecked = AppPrefs.audioAutoFlow(ctx).first()
      b.etAudioLangs.setText(AppPrefs.audioLangsFlow(ctx).first())

      b.cbTvShowEpg.isChecked = AppPrefs.tvShowEpgFlow(ctx).first()
      b.cbTvShowLogo.isChecked = AppPrefs.tvShowLogoFlow(ctx).first()
      b.etEpgTimeShiftMinutes.setText(AppPrefs.epgTimeShiftMinutesFlow(ctx).first().toString())
      b.cbTvCompact.isChecked = AppPrefs.tvCompactFlow(ctx).first()
      // The font scale is stored as an Int; only 1 checks the big-font box, so any other stored
      // value shows as unchecked, and saving writes back only 1 or 0.
      b.cbTvBigFont.isChecked = AppPrefs.tvFontScaleFlow(ctx).first() == 1
      b.cbLastChannelToggle.isChecked = AppPrefs.tvLastChannelToggleFlow(ctx).first()
      b.cbDvrEnabled.isChecked = AppPrefs.dvrEnabledFlow(ctx).first()

      // Trimmed and lowercased before matching the ids, so " FAST " selects index 1; an
      // unrecognised value selects index 0.
      val bufferProfile = AppPrefs.liveBufferProfileFlow(ctx).first().trim().lowercase()
      val bufferIndex = liveBufferOptions.indexOfFirst { it.first == bufferProfile }.let { if (it < 0) 0 else it }
      b.spLiveBuffer.setSelection(bufferIndex)

      b.etMaxRetries.setText(AppPrefs.playbackMaxRetriesFlow(ctx).first().toString())

      val dohEnabled = AppPrefs.dohEnabledFlow(ctx).first()
      val dohProvider = AppPrefs.dohProviderFlow(ctx).first().trim().lowercase()
      b.cbDoh.isChecked = dohEnabled
      // Same matching as the buffer profile: a stored " Google " becomes "google" and selects
      // index 1, and an unknown id falls back to index 0.
      val idx = dohProviders.indexOfFirst { it.first == dohProvider }.let { if (it < 0) 0 else it }
      b.spDohProvider.setSelection(idx)

      updateDeviceIdentitySummary()

      b.etTmdbApiKey.setText(AppPrefs.tmdbApiKeyFlow(ctx).first())
      b.etTmdbLang.setText(AppPrefs.tmdbLangFlow(ctx).first())

      val lastSyncMs = AppPrefs.lastSyncMsFlow(ctx).first()
      // formatTime turns 0 or a negative value into "-", so a catalog that was never synced shows
      // "-".
      b.tvLastSync.text = uiText(R.string.runtime_last_refresh_value_10e51ae3, formatTime(lastSyncMs))
      updateTvSummary()
      updateEpgStatus()
    }

    b.btnProfiles.setOnClickListener {
      startActivity(Intent(requireContext(), ProfilesActivity::class.java))
    }

    updateAppLanguageSummary()
    b.btnAppLanguage.setOnClickListener { showLanguagePicker() }
    b.btnSubtitleLanguages.setOnClickListener { showSubtitleLanguagePicker() }
    // Only the suggested file name; the user can rename the file in the picker.
    b.btnBackupExport.setOnClickListener { exportLauncher.launch("tviptv_backup.zip") }
    b.btnBackupImport.setOnClickListener {
      importLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
    }
    b.btnReminders.setOnClickListener {
      startActivity(Intent(requireContext(), EpgRemindersActivity::class.java))
    }
    b.btnEpgMappings.setOnClickListener {
      startActivity(Intent(requireContext(), EpgMappingsActivity::class.java))
    }
    b.btnRefreshEpg.setOnClickListener {
      // The status line is overwritten right away; the real summary returns when updateEpgStatus
      // next runs, for example in onResume.
      EpgRefreshScheduler.runNow(requireContext(), true)
      toast(uiText(R.string.runtime_epg_refresh_queued_provider_first_then_external_fd788f2c))
      b.tvEpgRefreshStatus.text =
        uiText(R.string.runtime_refresh_queued_existing_guide_and_mappings_stay_ff095060)
    }

    b.btnTvManage.setOnClickListener {
      startActivity(Intent(requireContext(), TvManageCategoriesActivity::class.java))
    }
    b.btnMoviesManage.setOnClickListener { openMediaCategoryManager(CatalogType.MOVIE) }
    b.btnSeriesManage.setOnClickListener { openMediaCategoryManager(CatalogType.SERIES) }
    // Opens the startup category screen with extra_setup_mode set to false.
    b.btnStartupCategories.setOnClickListener {
      startActivity(
        Intent(requireContext(), StartupCategorySetupActivity::class.java)
          .putExtra("extra_setup_mode", false)
      )
    }

    // One button saves the controls of both the tv and playback pages, because it is visible on
    // either page; the values of the hidden page are saved as they stand.
    b.btnSaveTvPlayback.setOnClickListener {
      lifecycleScope.launch {
        val ctx = context ?: return@launch

        AppPrefs.setTvShowEpg(ctx, b.cbTvShowEpg.isChecked)
        AppPrefs.setTvShowLogo(ctx, b.cbTvShowLogo.isChecked)
        // A value that is not a number becomes 0, so "abc" saves 0 and "-30" saves -30; no range
        // is applied here.
        AppPrefs.setEpgTimeShiftMinutes(
          ctx,
          b.etEpgTimeShiftMinutes.text?.toString()?.trim()?.toIntOrNull() ?: 0
        )
        AppPrefs.setTvFontScale(ctx, if (b.cbTvBigFont.isChecked) 1 else 0)
        AppPrefs.setTvCompact(ctx, b.cbTvCompact.isChecked)

        AppPrefs.setTvLastChannelToggle(ctx, b.cbLastChannelToggle.isChecked)
        AppPrefs.setDvrEnabled(ctx, b.cbDvrEnabled.isChecked)

        // With no spinner selection the position is -1, so getOrNull yields null and null is
        // passed on as the profile.
        AppPrefs.setLiveBufferProfile(
          ctx,
          b.spLiveBuffer.selectedItemPosition.let { idx ->
            liveBufferOptions.getOrNull(idx)?.first
          }
        )
        // A missing selection falls back to AUTO, matching the fallback used when the screen
        // loads.
        val selectedDecoder = decoderOptions.getOrNull(b.spDecoderMode.selectedItemPosition)?.first
        PlayerRuntimeSettings.setDecoderMode(ctx, selectedDecoder ?: PlayerRuntimeSettings.DecoderMode.AUTO)

        // A blank or non-numeric entry saves 3; any other number is saved without clamping.
        val retries = b.etMaxRetries.text?.toString()?.trim()?.toIntOrNull() ?: 3
        AppPrefs.setPlaybackMaxRetries(ctx, retries)

        toast(uiText(R.string.runtime_tv_playback_saved))
      }
    }

    b.btnSaveOsub.setOnClickListener {
      lifecycleScope.launch {
        val ctx = context ?: return@launch
        // The text is passed untrimmed and may be null; it is not checked here.
        AppPrefs.setOsubApiKey(ctx, b.etOsubApiKey.text?.toString())
        AppPrefs.setOsubUser(ctx, b.etOsubUser.text?.toString())
        AppPrefs.setOsubPass(ctx, b.etOsubPass.text?.toString())
        toast(uiText(R.string.runtime_opensubtitles_saved))
      }
    }

    b.btnSaveSubtitleStyle.setOnClickListener {
      lifecycleScope.launch {
        saveSubtitleStyle()
      }
    }

    b.btnClearSubCache.setOnClickListener { lifecycleScope.launch { clearSubCache() } }

    b.btnSaveAudio.setOnClickListener {
      lifecycleScope.launch {
        val ctx = context ?: return@launch
        AppPrefs.setAudioAuto(ctx, b.cbAudioAuto.isChecked)
        // For example, "ENG; de  eng" becomes "eng,de", and an empty field becomes "eng"; the
        // field is rewritten so the user sees the normalized list.
        val langs = normalizedLanguages(b.etAudioLangs.text?.toString().orEmpty(), "eng")
        b.etAudioLangs.setText(langs)
        AppPrefs.setAudioLangs(ctx, langs)
        toast(uiText(R.string.runtime_audio_preferences_saved))
      }
    }

    b.btnSaveNetwork.setOnClickListener {
      lifecycleScope.launch {
        val ctx = context ?: return@launch

        AppPrefs.setDohEnabled(ctx, b.cbDoh.isChecked)
        val idx = b.spDohProvider.selectedItemPosition
        // An out-of-range position passes a null provider id.
        AppPrefs.setDohProvider(ctx, dohProviders.getOrNull(idx)?.first)

        // The same reset sequence that the Clear cache button runs, here after the DNS preferences
        // are written.
        NetworkModule.reset()
        IptvCloudClient.reset()
        ServiceLocator.clear()
        CacheManager.clearAll(ctx)

        toast(uiText(R.string.runtime_network_settings_saved_22bf25ee))
      }
    }
    b.btnDeviceCompatibility.setOnClickListener {
      startActivity(Intent(requireContext(), DeviceCompatibilityActivity::class.java))
    }
    b.btnSaveTmdb.setOnClickListener {
      lifecycleScope.launch {
        val ctx = context ?: return@launch

        val apiKey = b.etTmdbApiKey.text?.toString()?.trim()
        // The API key is trimmed and may be blank or null; a blank language is saved as "en-US".
        val lang = b.etTmdbLang.text?.toString()?.trim().orEmpty().ifBlank { "en-US" }

        AppPrefs.setTmdbApiKey(ctx, apiKey)
        AppPrefs.setTmdbLang(ctx, lang)

        toast(uiText(R.string.runtime_tmdb_saved))
      }
    }
    b.btnRefreshNow.setOnClickListener { startManualRefresh(catalogOnly = false) }
    b.btnRefreshCatalog.setOnClickListener { startManualRefresh(catalogOnly = true) }
    b.btnDvrRecordings.setOnClickListener {
      startActivity(Intent(requireContext(), DvrRecordingsActivity::class.java))
    }
    // Runs directly in the click handler with no coroutine, with the same resets as the network
    // save.
    b.btnClearCache.setOnClickListener {
      val ctx = context ?: return@setOnClickListener
      NetworkModule.reset()
      IptvCloudClient.reset()
      ServiceLocator.clear()
      CacheManager.clearAll(ctx)
      toast(uiText(R.string.runtime_cache_cleared_11a317b7))
    }
    b.btnExportDiagnostics.setOnClickListener {
      diagnosticsLauncher.launch("delta_diagnostics.txt")
    }
    // Each press moves the size one step within 2..10; see changeSize.
    b.btnSubSmaller.setOnClickListener { changeSize(-1) }
    b.btnSubBigger.setOnClickListener { changeSize(+1) }
    b.btnLogout.setOnClickListener {
      startActivity(Intent(requireContext(), ProviderAccountsActivity::class.java))
    }
  }


  /**
   * Builds the left list of eight built-in pages and opens the remembered one without moving
   * focus, leaving focus in the list.
   */
  private fun setupSettingsNavigation() {
    val items = listOf(
      LeftPaneItem("account", getString(R.string.settings_nav_account), LeftPaneItem.Kind.BUILTIN),
      LeftPaneItem("tv", getString(R.string.settings_nav_tv), LeftPaneItem.Kind.BUILTIN),
      LeftPaneItem("catalog", getString(R.string.settings_nav_catalog), LeftPaneItem.Kind.BUILTIN),
      LeftPaneItem("playback", getString(R.string.settings_nav_playback), LeftPaneItem.Kind.BUILTIN),
      LeftPaneItem("subtitles", getString(R.string.settings_nav_subtitles), LeftPaneItem.Kind.BUILTIN),
      LeftPaneItem("audio", getString(R.string.settings_nav_audio), LeftPaneItem.Kind.BUILTIN),
      LeftPaneItem("network", getString(R.string.settings_nav_network), LeftPaneItem.Kind.BUILTIN),
      LeftPaneItem("storage", getString(R.string.settings_nav_storage), LeftPaneItem.Kind.BUILTIN)
    )

    // Clicking an item opens its page and moves focus into it; the third callback opens the page
    // but keeps focus in the list.
    val adapter = CategoryAdapter(
      { openPage(it, moveFocus = true) },
      { item, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN) {
          // Only key-down events are handled, so key-up events pass through unconsumed.
          false
        } else when (keyCode) {
          KeyEvent.KEYCODE_DPAD_LEFT -> {
            (activity as? HomeActivity)?.revealMainMenu()
            true
          }
          KeyEvent.KEYCODE_DPAD_RIGHT -> {
            openPage(item, moveFocus = true)
            true
          }
          else -> false
        }
      },
      { openPage(it, moveFocus = false) },
      true
    )
    b.settingsNav.layoutManager = LinearLayoutManager(requireContext())
    b.settingsNav.adapter = adapter
    // Animations are turned off, so item changes such as setActive show at once.
    b.settingsNav.itemAnimator = null
    adapter.submit(items)

    val remembered = TvFocusMemory.read(requireContext(), SETTINGS_FOCUS_SCOPE).sectionId
    // Older builds stored the TV page under "library".
    val selected = if (remembered == "library") "tv" else remembered
    // A missing or unknown remembered id gives -1, which is clamped to 0, so the account page
    // opens.
    val focusIndex = items.indexOfFirst { it.id == selected }.coerceAtLeast(0)
    openPage(items[focusIndex], moveFocus = false)
    // Posted so the focus request runs after the RecyclerView has laid out the item at focusIndex.
    b.settingsNav.post { adapter.requestFocusAt(b.settingsNav, focusIndex) }
  }

  /**
   * First control to focus on each page; storage and any unlisted id map to the refresh button.
   */
  private fun targetFor(pageId: String): View = when (pageId) {
    "account" -> b.btnLogout
    "tv" -> b.btnTvManage
    "catalog" -> b.btnMoviesManage
    "playback" -> b.cbDvrEnabled
    "subtitles" -> b.cbSubAuto
    "audio" -> b.cbAudioAuto
    "network" -> b.btnDeviceCompatibility
    else -> b.btnRefreshNow
  }

  /**
   * Called at startup and on every page change, so the stored page id always matches the visible
   * page.
   */
  private fun openPage(item: LeftPaneItem, moveFocus: Boolean) {
    val pageId = item.id
    (b.settingsNav.adapter as? CategoryAdapter)?.setActive(pageId)
    TvFocusMemory.save(requireContext(), SETTINGS_FOCUS_SCOPE, pageId)
    val account = pageId == "account"
    val tv = pageId == "tv"
    val catalog = pageId == "catalog"
    val playback = pageId == "playback"
    val subtitles = pageId == "subtitles"
    val audio = pageId == "audio"
    val network = pageId == "network"
    val storage = pageId == "storage"

    // The account card and the library/playback card share one row, so the row is shown for any of
    // those four pages.
    b.settingsPrimaryRow.isVisible = account || tv || catalog || playback
    b.settingsAccountCard.isVisible = account
    // The tv, catalog and playback pages share this card; the three lists below show only the
    // controls that belong to the active page.
    b.settingsLibraryPlaybackCard.isVisible = tv || catalog || playback

    listOf(
      b.settingsLibraryHeader,
      b.btnTvManage,
      b.tvTvCategoriesSummary,
      b.settingsEpgSourcesHeader,
      b.btnEpgMappings,
      b.btnRefreshEpg,
      b.tvEpgRefreshStatus,
      b.settingsRemindersHeader,
      b.btnReminders,
      b.cbTvShowLogo,
      b.cbTvShowEpg,
      b.settingsEpgShiftLabel,
      b.etEpgTimeShiftMinutes,
      b.cbTvCompact,
      b.cbTvBigFont
    ).forEach { it.isVisible = tv }

    listOf(
      b.settingsCatalogHeader,
      b.btnMoviesManage,
      b.btnSeriesManage,
      b.btnStartupCategories,
      b.tvVodCategoriesSummary
    ).forEach { it.isVisible = catalog }

    listOf(
      b.cbLastChannelToggle,
      b.cbDvrEnabled,
      b.settingsBufferLabel,
      b.spLiveBuffer,
      b.settingsDecoderLabel,
      b.spDecoderMode,
      b.settingsDecoderHelp,
      b.settingsRetriesLabel,
      b.etMaxRetries
    ).forEach { it.isVisible = playback }
    // Shown on both pages whose controls it saves.
    b.btnSaveTvPlayback.isVisible = tv || playback

    b.settingsMediaRow.isVisible = subtitles || audio
    b.settingsSubtitlesCard.isVisible = subtitles
    b.settingsMediaSpacerOne.isVisible = subtitles
    b.settingsSubtitleStyleCard.isVisible = subtitles
    // Kept hidden on every page.
    b.settingsMediaSpacerTwo.isVisible = false
    b.settingsAudioCard.isVisible = audio

    b.settingsNetworkRow.isVisible = network
    b.settingsNetworkCard.isVisible = network
    b.settingsMetadataCard.isVisible = network
    b.settingsStorageCard.isVisible = storage

    // The else branch covers storage and any other id, matching targetFor.
    val (title, description) = when (pageId) {
      "account" -> getString(R.string.settings_nav_account) to getString(R.string.settings_desc_account)
      "tv" -> getString(R.string.settings_nav_tv) to getString(R.string.settings_desc_tv)
      "catalog" -> getString(R.string.settings_nav_catalog) to getString(R.string.settings_desc_catalog)
      "playback" -> getString(R.string.settings_nav_playback) to getString(R.string.settings_desc_playback)
      "subtitles" -> getString(R.string.settings_nav_subtitles) to getString(R.string.settings_desc_subtitles)
      "audio" -> getString(R.string.settings_nav_audio) to getString(R.string.settings_desc_audio)
      "network" -> getString(R.string.settings_nav_network) to getString(R.string.settings_desc_network)
      else -> getString(R.string.settings_nav_storage) to getString(R.string.settings_desc_storage)
    }
    b.settingsPageTitle.text = title
    // The page description is formatted with the app's version name and version code.
    b.settingsPageDescription.text = getString(
      R.string.settings_description_version,
      description,
      BuildConfig.VERSION_NAME,
      BuildConfig.VERSION_CODE
    )

    val focusTarget = targetFor(pageId)
    // Posted so the scroll reset runs after the visibility changes are laid out. requestFocus
    // scrolls the ScrollView to the target, so a second posted reset returns to the top.
    b.settingsScroll.post {
      b.settingsScroll.scrollTo(0, 0)
      if (moveFocus) {
        focusTarget.requestFocus()
        b.settingsScroll.post { b.settingsScroll.scrollTo(0, 0) }
      }
    }
  }

  /**
   * Summaries are reloaded each time the screen resumes, so changes made in the activities it
   * opens show on return; each update checks the binding after its reads.
   */
  override fun onResume() {
    super.onResume()
    updateAppLanguageSummary()
    lifecycleScope.launch {
      updateTvSummary()
      updateEpgStatus()
      updateDeviceIdentitySummary()
    }
  }

  private fun showLanguagePicker() {
    val options = AppLanguageManager.options(requireContext())
    val labels = options.map { it.displayName }.toTypedArray()
    val selectedIndex = AppLanguageManager.selectedIndex()
    // lateinit lets the item listener refer to the dialog; the dialog is assigned before it can be
    // shown or clicked.
    lateinit var dialog: AlertDialog
    dialog = AlertDialog.Builder(requireContext())
      .setTitle(R.string.app_language_dialog_title)
      .setSingleChoiceItems(labels, selectedIndex) { _, which ->
        val option = options.getOrNull(which) ?: return@setSingleChoiceItems
        // The dialog is dismissed before the language is applied.
        dialog.dismiss()
        AppLanguageManager.applyLanguage(requireContext(), option.languageTag)
      }
      .setNegativeButton(R.string.action_cancel, null)
      .create()
    // On show, the current language is scrolled into view and the list takes focus, so the D-pad
    // starts on it.
    dialog.setOnShowListener {
      dialog.listView?.let { listView ->
        listView.setSelection(selectedIndex)
        listView.requestFocus()
      }
    }
    dialog.show()
  }

  private fun showSubtitleLanguagePicker() {
    // Options are ordered by the current selection; selection is a working copy, and the field
    // changes only when Save is pressed.
    val options = OpenSubtitlesLanguageCatalog.orderedOptions(selectedSubtitleLanguageCodes)
    val selection = selectedSubtitleLanguageCodes.toMutableList()
    val labels = options.map { OpenSubtitlesLanguageCatalog.displayLabel(it) }.toTypedArray()
    val checked = BooleanArray(options.size) { selection.contains(options[it].code) }
    val dialog = AlertDialog.Builder(requireContext())
      .setTitle(R.string.ui_choose_automatic_loading_and_preferred_language_order)
      .setMultiChoiceItems(labels, checked) { dialogInterface, which, isChecked ->
        val code = options.getOrNull(which)?.code ?: return@setMultiChoiceItems
        // Re-adding moves the code to the end, so the list keeps the order of selection.
        selection.remove(code)
        if (isChecked) selection.add(code)
        (dialogInterface as? AlertDialog)
          ?.getButton(DialogInterface.BUTTON_POSITIVE)
          ?.isEnabled = selection.isNotEmpty()
      }
      .setPositiveButton(R.string.ui_save, null)
      .setNeutralButton(R.string.ui_clear_selection, null)
      .setNegativeButton(R.string.action_cancel, null)
      .create()
    dialog.setOnShowListener {
      val listView = dialog.listView ?: return@setOnShowListener
      val saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
      // Save stays disabled while the selection is empty, so an empty language list is never
      // stored.
      saveButton.isEnabled = selection.isNotEmpty()
      saveButton.setOnClickListener {
        if (selection.isEmpty()) return@setOnClickListener
        selectedSubtitleLanguageCodes = selection.toList()
        updateSubtitleLanguagesButton()
        // The auto checkbox and the CSV are read before the coroutine starts; for example,
        // ["en","hr"] is saved as "en,hr" together with the current auto setting.
        val autoEnabled = b.cbSubAuto.isChecked
        val csv = selectedSubtitleLanguageCodes.joinToString(",")
        // The coroutine runs in the fragment's scope, so the write is not tied to the dialog or
        // the view.
        lifecycleScope.launch {
          val ctx = context ?: return@launch
          AppPrefs.setSubtitleAuto(ctx, autoEnabled)
          AppPrefs.setSubtitleLangs(ctx, csv)
        }
        dialog.dismiss()
      }
      dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
        // Clear resets the selection, the backing checked array and the visible check states
        // together, so they stay in sync; the dialog remains open.
        selection.clear()
        for (index in checked.indices) {
          checked[index] = false
          listView.setItemChecked(index, false)
        }
        saveButton.isEnabled = false
        listView.requestFocus()
      }
      // Scrolls to the first checked language, or to the top when none is checked.
      listView.setSelection(checked.indexOfFirst { it }.coerceAtLeast(0))
      listView.requestFocus()
    }
    dialog.show()
  }

  private fun updateSubtitleLanguagesButton() {
    if (_b == null) return
    // For example, ["en","hr"] becomes "EN • HR"; the content description prefixes the dialog
    // title.
    val label = selectedSubtitleLanguageCodes.joinToString(" \u2022 ") { code -> code.uppercase() }
    b.btnSubtitleLanguages.text = label
    b.btnSubtitleLanguages.contentDescription =
      uiText(R.string.ui_choose_automatic_loading_and_preferred_language_order) + ": " + label
  }

  /**
   * Returns early when the view is gone, because onResume can call it.
   */
  private fun updateAppLanguageSummary() {
    if (_b == null) return
    b.tvAppLanguageSummary.text = getString(
      R.string.app_language_current,
      AppLanguageManager.currentLanguageName(requireContext())
    )
  }

  /**
   * Shows a sign-in prompt when there are no credentials; otherwise it shows the provider host, or
   * a generic label when none is found, then the device display name on a second line.
   */
  private suspend fun updateDeviceIdentitySummary() {
    val ctx = context ?: return
    val creds = AppPrefs.credsFlow(ctx).first()
    // Checked after the read, since the view may be destroyed while it waits.
    if (_b == null) return
    b.tvDeviceProfileSummary.text = if (creds == null) {
      uiText(R.string.runtime_sign_in_to_configure_provider_identity)
    } else {
      (DeviceIdentityStore.providerHost(creds.baseUrl) ?: uiText(R.string.runtime_provider)) +
        "\n" + DeviceIdentityStore.displayName(ctx, creds.baseUrl)
    }
  }

  /**
   * All five values are read before the binding is checked; a blank whitelist reads as "all", and
   * any other value reads as custom.
   */
  private suspend fun updateTvSummary() {
    val ctx = context ?: return
    val tvWhitelist = AppPrefs.tvCategoryWhitelistFlow(ctx).first().trim()
    val movieWhitelist = AppPrefs.movieCategoryWhitelistFlow(ctx).first().trim()
    val seriesWhitelist = AppPrefs.seriesCategoryWhitelistFlow(ctx).first().trim()
    // The startup preload count adds the category ids from the movie and series lists.
    val startupMovies = AppPrefs.csvToCategoryIds(AppPrefs.startupMovieCategoriesFlow(ctx).first()).size
    val startupSeries = AppPrefs.csvToCategoryIds(AppPrefs.startupSeriesCategoriesFlow(ctx).first()).size
    // Checked after the reads, since the view may be destroyed while they wait.
    if (_b == null) return
    b.tvTvCategoriesSummary.text = uiText(
      if (tvWhitelist.isBlank()) R.string.runtime_tv_categories_all_server_order
      else R.string.runtime_tv_categories_custom
    )
    b.tvVodCategoriesSummary.text = uiText(
      R.string.runtime_movies_value_series_value_startup_preload_value_0474cad3,
      uiText(if (movieWhitelist.isBlank()) R.string.runtime_all_d87c4480 else R.string.runtime_custom_f9ac14b6),
      uiText(if (seriesWhitelist.isBlank()) R.string.runtime_all_d87c4480 else R.string.runtime_custom_f9ac14b6),
      startupMovies + startupSeries
    )
  }

  /**
   * With credentials, the text comes from the unified EPG repository built for those credentials.
   */
  private suspend fun updateEpgStatus() {
    val ctx = context ?: return
    val creds = AppPrefs.credsFlow(ctx).first()
    // Checked after the read, since the view may be destroyed while it waits.
    if (_b == null) return
    b.tvEpgRefreshStatus.text = if (creds == null) {
      uiText(R.string.runtime_sign_in_to_refresh_epg_sources)
    } else {
      ServiceLocator.getUnifiedEpgRepository(ctx, creds).statusSummary()
    }
  }

  /**
   * Spinner adapter using the platform's simple item and dropdown layouts.
   */
  private fun simpleSpinnerAdapter(items: List<String>): ArrayAdapter<String> =
    ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, items).apply {
      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

  /**
   * Splits on commas, semicolons, spaces, newlines and tabs, lowercases each part, drops blanks
   * and keeps the first of any duplicates; if nothing remains, the fallback is returned as given.
   */
  private fun normalizedLanguages(raw: String, fallback: String): String {
    val joined = raw.split(',', ';', ' ', '\n', '\t')
      .map { it.trim().lowercase() }
      .filter { it.isNotBlank() }
      .distinct()
      .joinToString(",")
    return if (joined.isNotBlank()) joined else fallback
  }

  private fun setupTvTextInput(field: EditText) {
    // Focuses the field, puts the cursor at the end, then posts the keyboard request so it runs
    // after focus has been applied.
    fun openKeyboard() {
      field.requestFocus()
      field.setSelection(field.text?.length ?: 0)
      field.post {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
      }
    }
    field.setOnClickListener { openKeyboard() }
    // Only the confirm key-down is consumed; other keys keep their normal behavior, including
    // D-pad movement.
    field.setOnKeyListener { _, keyCode, event ->
      if (event.action == KeyEvent.ACTION_DOWN && RemoteKey.isConfirm(keyCode)) {
        openKeyboard()
        true
      } else {
        false
      }
    }
  }

  /**
   * Only the first key-down of a press moves focus, so holding a key does not skip past the
   * targets; keys other than up and down return false and stay with the spinner.
   */
  private fun setupTvSpinnerNavigation(spinner: View, upTarget: View, downTarget: View) {
    spinner.setOnKeyListener { _, keyCode, event ->
      if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return@setOnKeyListener false
      when (keyCode) {
        // The result of requestFocus is returned, so the key is consumed only when the target took
        // focus.
        KeyEvent.KEYCODE_DPAD_UP -> upTarget.requestFocus()
        KeyEvent.KEYCODE_DPAD_DOWN -> downTarget.requestFocus()
        else -> false
      }
    }
  }

  /**
   * Uses the application context so the refresh does not hold the fragment. Both refresh buttons
   * stay disabled until the preparation returns and are re-enabled only if the view still exists.
   */
  private fun startManualRefresh(catalogOnly: Boolean) {
    val appContext = context?.applicationContext ?: return
    val binding = _b ?: return
    binding.btnRefreshNow.isEnabled = false
    binding.btnRefreshCatalog.isEnabled = false
    binding.tvLastSync.text = if (catalogOnly) {
      uiText(R.string.runtime_preparing_catalog_refresh_existing_stays_available)
    } else {
      uiText(R.string.runtime_preparing_provider_refresh_existing_stays_available)
    }
    viewLifecycleOwner.lifecycleScope.launch {
      prepareManualRefresh(appContext, catalogOnly)
      val current = _b ?: return@launch
      current.btnRefreshNow.isEnabled = true
      current.btnRefreshCatalog.isEnabled = true
    }
  }

  /**
   * The resets run on the IO dispatcher; catalogOnly chooses the catalog refresh over the full
   * provider refresh.
   */
  private suspend fun prepareManualRefresh(context: Context, catalogOnly: Boolean) {
    withContext(Dispatchers.IO) {
      NetworkModule.reset()
      IptvCloudClient.reset()
      ServiceLocator.clear()
    }
    if (catalogOnly) SyncScheduler.runCatalogRefresh(context) else SyncScheduler.runProviderRefresh(context)
  }

  /**
   * The catalog type is passed by enum name, for example "MOVIE".
   */
  private fun openMediaCategoryManager(type: CatalogType) {
    startActivity(
      Intent(requireContext(), ManageMediaCategoriesActivity::class.java)
        .putExtra("extra_type", type.name)
    )
  }

  /**
   * Starts from the stored size rather than the displayed one; for example, a stored 10 plus 1
   * gives 11, which is clamped to 10.
   */
  private fun changeSize(delta: Int) {
    lifecycleScope.launch {
      val ctx = context ?: return@launch
      val newPct = (AppPrefs.subtitleFontPctFlow(ctx).first() + delta).coerceIn(2, 10)
      AppPrefs.setSubtitleFontPct(ctx, newPct)
      b.tvSubSizeValue.text = uiText(R.string.runtime_value_62b60d82, newPct)
    }
  }

  /**
   * The fragment can outlive its view, so the binding is dropped here and later callbacks test _b.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    _b = null
  }

  /**
   * Silently skipped when the fragment is detached.
   */
  private fun toast(message: String) {
    val ctx = context ?: return
    DeltaToast.show(ctx, message, false)
  }

  /**
   * Values of 0 or less, and any formatting error, give "-"; other values use a medium date and
   * short time in the default locale.
   */
  private fun formatTime(ms: Long): String {
    if (ms <= 0L) return "-"
    return runCatching {
      DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))
    }.getOrDefault("-")
  }

  private fun diagnosticsText(): String {
    // The crash file is optional; a missing file leaves the report section empty.
    val crashFile = File(requireContext().filesDir, "last_crash.txt").takeIf { it.isFile }
    // The whole file is read and then cut to its first 65536 characters.
    val crash = crashFile?.readText(Charsets.UTF_8)?.take(65536).orEmpty()
    val text = buildString {
      append(uiText(R.string.runtime_delta_diagnostics))
      append('\n')
      append(uiText(R.string.runtime_diagnostics_app_value_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE))
      append('\n')
      append(uiText(R.string.runtime_diagnostics_android_value_api_value, Build.VERSION.RELEASE, Build.VERSION.SDK_INT))
      append('\n')
      append(uiText(R.string.runtime_diagnostics_device_value_value, Build.MANUFACTURER, Build.MODEL))
      append('\n')
      append('\n')
      append(if (crash.isBlank()) uiText(R.string.runtime_no_local_crash_report_available) else crash)
      append('\n')
    }
    // The whole report, including the crash text, passes through the redactor before it is
    // written.
    return SensitiveDataRedactor.redact(text)
  }

  private suspend fun exportBackup(uri: Uri) {
    val ctx = context ?: return
    // On failure the exception message is shown, or a generic error when the message is null.
    runCatching { BackupManager.exportTo(ctx, uri) }
      .onSuccess { toast(uiText(R.string.settings_backup_exported)) }
      .onFailure { toast(uiText(R.string.settings_backup_failed, it.message ?: uiText(R.string.runtime_unknown_error_af6321ca))) }
  }

  /** The imported preferences are shown by building the screen again. */
  private suspend fun importBackup(uri: Uri) {
    // The activity is recreated only after a successful import.
    val ctx = context ?: return
    runCatching { BackupManager.importFrom(ctx, uri) }
      .onSuccess {
        toast(uiText(R.string.settings_backup_imported))
        activity?.recreate()
      }
      .onFailure { toast(uiText(R.string.settings_backup_failed, it.message ?: uiText(R.string.runtime_unknown_error_af6321ca))) }
  }

  private suspend fun saveSubtitleStyle() {
    val ctx = context ?: return
    // Blank or invalid entries take defaults, and all values are clamped: padding 6 within 0..20,
    // delay 0 within ±300000 ms, cache days 30 within 1..365, cache size 200 MB within 10..2048.
    // For example, a padding of "50" is saved as 20.
    val pad = (b.etSubPaddingPct.text?.toString()?.trim()?.toIntOrNull() ?: 6).coerceIn(0, 20)
    val delay = (b.etSubDelayMs.text?.toString()?.trim()?.toIntOrNull() ?: 0).coerceIn(-300_000, 300_000)
    val cacheDays = (b.etSubCacheDays.text?.toString()?.trim()?.toIntOrNull() ?: 30).coerceIn(1, 365)
    val cacheMaxMb = (b.etSubCacheMaxMb.text?.toString()?.trim()?.toIntOrNull() ?: 200).coerceIn(10, 2048)
    AppPrefs.saveSubtitleStyle(
        ctx,
        outlineOn = b.cbSubOutline.isChecked,
        paddingPercent = pad,
        delayMs = delay
    )
    AppPrefs.saveSubtitleCache(ctx, maxDays = cacheDays, maxMb = cacheMaxMb)
    // Cleanup is scheduled after the new cache limits are saved.
    SyncScheduler.scheduleSubtitleCleanup(ctx)
    // Fields are rewritten with the saved values, so clamped or defaulted entries show what was
    // actually stored.
    b.etSubPaddingPct.setText(pad.toString())
    b.etSubDelayMs.setText(delay.toString())
    b.etSubCacheDays.setText(cacheDays.toString())
    b.etSubCacheMaxMb.setText(cacheMaxMb.toString())
    toast(uiText(R.string.runtime_saved_subtitle_settings_a1055973))
  }

  private suspend fun clearSubCache() {
    val ctx = context ?: return
    // An exception in any step skips the steps after it, and the toast below is shown either way.
    runCatching {
        File(ctx.filesDir, "subtitles").deleteRecursively()
        File(ctx.cacheDir, "subtitles").deleteRecursively()
        File(ctx.cacheDir, "subtitles_shift").deleteRecursively()
        SubtitleStore.clear(ctx)
    }
    toast(uiText(R.string.runtime_subtitle_cache_cleared_111c17b9))
  }

  private suspend fun saveAudioSettings() {
    val ctx = context ?: return
    val langs = normalizedLanguages(
        b.etAudioLangs.text?.toString().orEmpty(),
        fallback = "hr,en,bs,sr,de"
    )
    val auto = b.cbAudioAuto.isChecked
    AppPrefs.saveAudioPrefs(ctx, autoSelect = auto, languages = langs)
    b.etAudioLangs.setText(langs)
    toast(uiText(R.string.runtime_saved_audio_settings_039c237d))
  }

  private suspend fun saveNetworkSettings(providers: List<Pair<String, String>>) {
    val ctx = context ?: return
    val dohProvider = providers.getOrNull(b.spDohProvider.selectedItemPosition)?.first ?: "cloudflare"
    AppPrefs.saveNetwork(ctx, dohEnabled = b.cbDoh.isChecked, dohProvider = dohProvider)
    NetworkModule.reset()
    IptvCloudClient.reset()
    ServiceLocator.clear()
    toast(uiText(R.string.runtime_saved_network_settings_0e5562bb))
  }

  private suspend fun saveSubtitlePrefs() {
    val ctx = context ?: return
    val langs = selectedSubtitleLanguageCodes.joinToString(",")
    val auto = b.cbSubAuto.isChecked
    AppPrefs.saveSubtitlePrefs(ctx, enabled = auto, languages = langs)
    updateSubtitleLanguagesButton()
    toast(uiText(R.string.runtime_saved_subtitle_preferences_e6319011))
  }

  private suspend fun saveTmdbSettings() {
    val ctx = context ?: return
    AppPrefs.saveTmdb(
        context = ctx,
        apiKey = b.etTmdbApiKey.text?.toString().orEmpty(),
        language = b.etTmdbLang.text?.toString().orEmpty()
    )
    toast(uiText(R.string.runtime_saved_tmdb_settings_e6cd7361))
  }
}
