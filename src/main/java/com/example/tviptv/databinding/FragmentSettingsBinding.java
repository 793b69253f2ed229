/*
 * Wraps the settings screen's layout and gives every widget it needs as a typed final field, so
 * callers do not look views up themselves. Both inflate overloads end in bind. bind finds each
 * required descendant by resource id in a fixed order, casts the layout root to LinearLayout, and
 * passes every reference to the private constructor. When a lookup returns null, the chain stops
 * and a NullPointerException names the first absent id, so a binding object only exists when every
 * view was found. An instance holds nothing but these references, and none of them change after
 * construction.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Every field points into the single view tree given to bind, and all fields are final. A fresh
 * tree therefore needs a fresh binding from bind or inflate; an existing instance can never be
 * pointed at other views.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * The layout root exactly as passed to bind, reachable from outside only through getRoot. It is
   * the same object stored in settingsShell, so the two always agree.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Buttons from here through btnTvManage are bare references. The binding sets no listener, text
   * or enabled state on them, so any click handling has to be attached by whoever holds the
   * binding.
   */
  @NonNull
  public final Button btnAppLanguage;

  @NonNull
  public final Button btnBackupExport;

  @NonNull
  public final Button btnBackupImport;

  @NonNull
  public final Button btnClearCache;

  @NonNull
  public final Button btnClearSubCache;

  @NonNull
  public final Button btnDeviceCompatibility;

  @NonNull
  public final Button btnDvrRecordings;

  @NonNull
  public final Button btnEpgMappings;

  @NonNull
  public final Button btnExportDiagnostics;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnMoviesManage;

  @NonNull
  public final Button btnProfiles;

  @NonNull
  public final Button btnRefreshCatalog;

  @NonNull
  public final Button btnRefreshEpg;

  @NonNull
  public final Button btnRefreshNow;

  @NonNull
  public final Button btnReminders;

  @NonNull
  public final Button btnSaveAudio;

  @NonNull
  public final Button btnSaveNetwork;

  @NonNull
  public final Button btnSaveOsub;

  @NonNull
  public final Button btnSaveSubtitleStyle;

  @NonNull
  public final Button btnSaveTmdb;

  @NonNull
  public final Button btnSaveTvPlayback;

  @NonNull
  public final Button btnSeriesManage;

  @NonNull
  public final Button btnStartupCategories;

  @NonNull
  public final Button btnSubBigger;

  @NonNull
  public final Button btnSubSmaller;

  @NonNull
  public final Button btnSubtitleLanguages;

  @NonNull
  public final Button btnTvManage;

  /**
   * The binding never reads or writes the checked state of these check boxes. Whatever state they
   * show comes from the layout or from code outside this class.
   */
  @NonNull
  public final CheckBox cbAudioAuto;

  @NonNull
  public final CheckBox cbDoh;

  @NonNull
  public final CheckBox cbDvrEnabled;

  @NonNull
  public final CheckBox cbLastChannelToggle;

  @NonNull
  public final CheckBox cbSubAuto;

  @NonNull
  public final CheckBox cbSubOutline;

  @NonNull
  public final CheckBox cbTvBigFont;

  @NonNull
  public final CheckBox cbTvCompact;

  @NonNull
  public final CheckBox cbTvShowEpg;

  @NonNull
  public final CheckBox cbTvShowLogo;

  /**
   * This class only supplies the EditText widgets. Reading, parsing or checking their text happens
   * outside it, and their content is untouched by bind.
   */
  @NonNull
  public final EditText etAudioLangs;

  @NonNull
  public final EditText etEpgTimeShiftMinutes;

  @NonNull
  public final EditText etMaxRetries;

  @NonNull
  public final EditText etOsubApiKey;

  @NonNull
  public final EditText etOsubPass;

  @NonNull
  public final EditText etOsubUser;

  @NonNull
  public final EditText etSubCacheDays;

  @NonNull
  public final EditText etSubCacheMaxMb;

  @NonNull
  public final EditText etSubDelayMs;

  @NonNull
  public final EditText etSubPaddingPct;

  @NonNull
  public final EditText etTmdbApiKey;

  @NonNull
  public final EditText etTmdbLang;

  /**
   * Containers found under rootView. Presence is the only guarantee bind gives; visibility, order
   * and children are whatever the layout defines.
   */
  @NonNull
  public final LinearLayout settingsAccountCard;

  @NonNull
  public final LinearLayout settingsAudioCard;

  @NonNull
  public final TextView settingsBufferLabel;

  @NonNull
  public final TextView settingsCatalogHeader;

  @NonNull
  public final TextView settingsDecoderHelp;

  @NonNull
  public final TextView settingsDecoderLabel;

  @NonNull
  public final TextView settingsEpgShiftLabel;

  @NonNull
  public final TextView settingsEpgSourcesHeader;

  @NonNull
  public final TextView settingsLibraryHeader;

  @NonNull
  public final LinearLayout settingsLibraryPlaybackCard;

  @NonNull
  public final LinearLayout settingsMediaRow;

  /**
   * Typed as plain View, so any widget class placed under this id satisfies the lookup in bind
   * without a ClassCastException. The same holds for the second spacer.
   */
  @NonNull
  public final View settingsMediaSpacerOne;

  @NonNull
  public final View settingsMediaSpacerTwo;

  @NonNull
  public final LinearLayout settingsMetadataCard;

  /**
   * This class sets neither an adapter nor a layout manager on the list. Any such setup belongs to
   * the caller or to the layout XML.
   */
  @NonNull
  public final RecyclerView settingsNav;

  @NonNull
  public final LinearLayout settingsNetworkCard;

  @NonNull
  public final LinearLayout settingsNetworkRow;

  @NonNull
  public final TextView settingsPageDescription;

  @NonNull
  public final TextView settingsPageTitle;

  @NonNull
  public final LinearLayout settingsPrimaryRow;

  @NonNull
  public final TextView settingsRemindersHeader;

  @NonNull
  public final TextView settingsRetriesLabel;

  /**
   * bind looks this up as R.id.settings_root, not by the camel-case field name. Renaming the id in
   * XML therefore needs a matching edit to the R constant used in bind.
   */
  @NonNull
  public final LinearLayout settingsRoot;

  /**
   * Same underscore-id pattern as settingsRoot. bind uses R.id.settings_scroll for this field.
   */
  @NonNull
  public final ScrollView settingsScroll;

  /**
   * Never looked up by id. bind casts rootView itself into this field, so settingsShell and
   * getRoot() return the very same LinearLayout.
   */
  @NonNull
  public final LinearLayout settingsShell;

  @NonNull
  public final LinearLayout settingsStorageCard;

  @NonNull
  public final LinearLayout settingsSubtitleStyleCard;

  @NonNull
  public final LinearLayout settingsSubtitlesCard;

  /**
   * The binding attaches no adapter, entries or selection listener to these spinners. Their items
   * and callbacks come from the layout or from outside code.
   */
  @NonNull
  public final Spinner spDecoderMode;

  @NonNull
  public final Spinner spDohProvider;

  @NonNull
  public final Spinner spLiveBuffer;

  @NonNull
  public final TextView tvAppLanguageSummary;

  @NonNull
  public final TextView tvDeviceProfileSummary;

  @NonNull
  public final TextView tvEpgRefreshStatus;

  @NonNull
  public final TextView tvLastSync;

  @NonNull
  public final TextView tvSubSizeValue;

  @NonNull
  public final TextView tvTvCategoriesSummary;

  @NonNull
  public final TextView tvVodCategoriesSummary;

  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnAppLanguage,
      @NonNull Button btnBackupExport, @NonNull Button btnBackupImport,
      @NonNull Button btnClearCache, @NonNull Button btnClearSubCache,
      @NonNull Button btnDeviceCompatibility, @NonNull Button btnDvrRecordings,
      @NonNull Button btnEpgMappings, @NonNull Button btnExportDiagnostics,
      @NonNull Button btnLogout, @NonNull Button btnMoviesManage, @NonNull Button btnProfiles,
      @NonNull Button btnRefreshCatalog, @NonNull Button btnRefreshEpg,
      @NonNull Button btnRefreshNow, @NonNull Button btnReminders, @NonNull Button btnSaveAudio,
      @NonNull Button btnSaveNetwork, @NonNull Button btnSaveOsub,
      @NonNull Button btnSaveSubtitleStyle, @NonNull Button btnSaveTmdb,
      @NonNull Button btnSaveTvPlayback, @NonNull Button btnSeriesManage,
      @NonNull Button btnStartupCategories, @NonNull Button btnSubBigger,
      @NonNull Button btnSubSmaller, @NonNull Button btnSubtitleLanguages,
      @NonNull Button btnTvManage, @NonNull CheckBox cbAudioAuto, @NonNull CheckBox cbDoh,
      @NonNull CheckBox cbDvrEnabled, @NonNull CheckBox cbLastChannelToggle,
      @NonNull CheckBox cbSubAuto, @NonNull CheckBox cbSubOutline, @NonNull CheckBox cbTvBigFont,
      @NonNull CheckBox cbTvCompact, @NonNull CheckBox cbTvShowEpg, @NonNull CheckBox cbTvShowLogo,
      @NonNull EditText etAudioLangs, @NonNull EditText etEpgTimeShiftMinutes,
      @NonNull EditText etMaxRetries, @NonNull EditText etOsubApiKey, @NonNull EditText etOsubPass,
      @NonNull EditText etOsubUser, @NonNull EditText etSubCacheDays,
      @NonNull EditText etSubCacheMaxMb, @NonNull EditText etSubDelayMs,
      @NonNull EditText etSubPaddingPct, @NonNull EditText etTmdbApiKey,
      @NonNull EditText etTmdbLang, @NonNull LinearLayout settingsAccountCard,
      @NonNull LinearLayout settingsAudioCard, @NonNull TextView settingsBufferLabel,
      @NonNull TextView settingsCatalogHeader, @NonNull TextView settingsDecoderHelp,
      @NonNull TextView settingsDecoderLabel, @NonNull TextView settingsEpgShiftLabel,
      @NonNull TextView settingsEpgSourcesHeader, @NonNull TextView settingsLibraryHeader,
      @NonNull LinearLayout settingsLibraryPlaybackCard, @NonNull LinearLayout settingsMediaRow,
      @NonNull View settingsMediaSpacerOne, @NonNull View settingsMediaSpacerTwo,
      @NonNull LinearLayout settingsMetadataCard, @NonNull RecyclerView settingsNav,
      @NonNull LinearLayout settingsNetworkCard, @NonNull LinearLayout settingsNetworkRow,
      @NonNull TextView settingsPageDescription, @NonNull TextView settingsPageTitle,
      @NonNull LinearLayout settingsPrimaryRow, @NonNull TextView settingsRemindersHeader,
      @NonNull TextView settingsRetriesLabel, @NonNull LinearLayout settingsRoot,
      @NonNull ScrollView settingsScroll, @NonNull LinearLayout settingsShell,
      @NonNull LinearLayout settingsStorageCard, @NonNull LinearLayout settingsSubtitleStyleCard,
      @NonNull LinearLayout settingsSubtitlesCard, @NonNull Spinner spDecoderMode,
      @NonNull Spinner spDohProvider, @NonNull Spinner spLiveBuffer,
      @NonNull TextView tvAppLanguageSummary, @NonNull TextView tvDeviceProfileSummary,
      @NonNull TextView tvEpgRefreshStatus, @NonNull TextView tvLastSync,
      @NonNull TextView tvSubSizeValue, @NonNull TextView tvTvCategoriesSummary,
      @NonNull TextView tvVodCategoriesSummary) {
    // Pure assignments. No view is touched or validated here, since all presence and type checks
    // have already run in bind.
    this.rootView = rootView;
    this.btnAppLanguage = btnAppLanguage;
    this.btnBackupExport = btnBackupExport;
    this.btnBackupImport = btnBackupImport;
    this.btnClearCache = btnClearCache;
    this.btnClearSubCache = btnClearSubCache;
    this.btnDeviceCompatibility = btnDeviceCompatibility;
    this.btnDvrRecordings = btnDvrRecordings;
    this.btnEpgMappings = btnEpgMappings;
    this.btnExportDiagnostics = btnExportDiagnostics;
    this.btnLogout = btnLogout;
    this.btnMoviesManage = btnMoviesManage;
    this.btnProfiles = btnProfiles;
    this.btnRefreshCatalog = btnRefreshCatalog;
    this.btnRefreshEpg = btnRefreshEpg;
    this.btnRefreshNow = btnRefreshNow;
    this.btnReminders = btnReminders;
    this.btnSaveAudio = btnSaveAudio;
    this.btnSaveNetwork = btnSaveNetwork;
    this.btnSaveOsub = btnSaveOsub;
    this.btnSaveSubtitleStyle = btnSaveSubtitleStyle;
    this.btnSaveTmdb = btnSaveTmdb;
    this.btnSaveTvPlayback = btnSaveTvPlayback;
    this.btnSeriesManage = btnSeriesManage;
    this.btnStartupCategories = btnStartupCategories;
    this.btnSubBigger = btnSubBigger;
    this.btnSubSmaller = btnSubSmaller;
    this.btnSubtitleLanguages = btnSubtitleLanguages;
    this.btnTvManage = btnTvManage;
    this.cbAudioAuto = cbAudioAuto;
    this.cbDoh = cbDoh;
    this.cbDvrEnabled = cbDvrEnabled;
    this.cbLastChannelToggle = cbLastChannelToggle;
    this.cbSubAuto = cbSubAuto;
    this.cbSubOutline = cbSubOutline;
    this.cbTvBigFont = cbTvBigFont;
    this.cbTvCompact = cbTvCompact;
    this.cbTvShowEpg = cbTvShowEpg;
    this.cbTvShowLogo = cbTvShowLogo;
    this.etAudioLangs = etAudioLangs;
    this.etEpgTimeShiftMinutes = etEpgTimeShiftMinutes;
    this.etMaxRetries = etMaxRetries;
    this.etOsubApiKey = etOsubApiKey;
    this.etOsubPass = etOsubPass;
    this.etOsubUser = etOsubUser;
    this.etSubCacheDays = etSubCacheDays;
    this.etSubCacheMaxMb = etSubCacheMaxMb;
    this.etSubDelayMs = etSubDelayMs;
    this.etSubPaddingPct = etSubPaddingPct;
    this.etTmdbApiKey = etTmdbApiKey;
    this.etTmdbLang = etTmdbLang;
    this.settingsAccountCard = settingsAccountCard;
    this.settingsAudioCard = settingsAudioCard;
    this.settingsBufferLabel = settingsBufferLabel;
    this.settingsCatalogHeader = settingsCatalogHeader;
    this.settingsDecoderHelp = settingsDecoderHelp;
    this.settingsDecoderLabel = settingsDecoderLabel;
    this.settingsEpgShiftLabel = settingsEpgShiftLabel;
    this.settingsEpgSourcesHeader = settingsEpgSourcesHeader;
    this.settingsLibraryHeader = settingsLibraryHeader;
    this.settingsLibraryPlaybackCard = settingsLibraryPlaybackCard;
    this.settingsMediaRow = settingsMediaRow;
    this.settingsMediaSpacerOne = settingsMediaSpacerOne;
    this.settingsMediaSpacerTwo = settingsMediaSpacerTwo;
    this.settingsMetadataCard = settingsMetadataCard;
    this.settingsNav = settingsNav;
    this.settingsNetworkCard = settingsNetworkCard;
    this.settingsNetworkRow = settingsNetworkRow;
    this.settingsPageDescription = settingsPageDescription;
    this.settingsPageTitle = settingsPageTitle;
    this.settingsPrimaryRow = settingsPrimaryRow;
    this.settingsRemindersHeader = settingsRemindersHeader;
    this.settingsRetriesLabel = settingsRetriesLabel;
    this.settingsRoot = settingsRoot;
    this.settingsScroll = settingsScroll;
    this.settingsShell = settingsShell;
    this.settingsStorageCard = settingsStorageCard;
    this.settingsSubtitleStyleCard = settingsSubtitleStyleCard;
    this.settingsSubtitlesCard = settingsSubtitlesCard;
    this.spDecoderMode = spDecoderMode;
    this.spDohProvider = spDohProvider;
    this.spLiveBuffer = spLiveBuffer;
    this.tvAppLanguageSummary = tvAppLanguageSummary;
    this.tvDeviceProfileSummary = tvDeviceProfileSummary;
    this.tvEpgRefreshStatus = tvEpgRefreshStatus;
    this.tvLastSync = tvLastSync;
    this.tvSubSizeValue = tvSubSizeValue;
    this.tvTvCategoriesSummary = tvTvCategoriesSummary;
    this.tvVodCategoriesSummary = tvVodCategoriesSummary;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout so callers need no cast. It returns the
   * same root object on every call, the one bind received.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching. Without a parent, the inflater has no ViewGroup to
   * build LayoutParams from, so the root's XML layout_width and layout_height are not applied as
   * params until the root is added somewhere.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent so the root gets LayoutParams suited to that parent, but always passes
   * false to the inflater and attaches the view by hand afterwards. If attachToParent is true,
   * parent must be non-null, otherwise the addView call throws a NullPointerException.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing true here would make LayoutInflater return parent instead of the inflated root. bind
    // would then search and cast the wrong view, so the false flag keeps root pointing at the
    // layout's own top view.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // inflate(inflater, container, false) leaves attaching to the caller. inflate(inflater,
    // container, true) appends root as the last child of container before binding.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any addView. A layout missing a view therefore still throws here even
    // though root may already sit inside parent, and the caller receives no binding.
    return bind(root);
  }

  /**
   * Checks that rootView has every required id among its descendants and that each found view fits
   * the field's type. A view of the wrong class under an id surfaces as a ClassCastException at
   * its assignment rather than as the missing-view error. rootView must itself be a LinearLayout,
   * or the cast into settingsShell throws ClassCastException.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error below can name it.
    int id;
    // The block ends in a return, so execution can only get past it through a break. That is why
    // the throw after the block needs no condition of its own.
    missingId: {
      // Each id is stored before its lookup; swapping those two steps would make the error name
      // the previous view, which was found. Lookups run sorted by field name, not by position on
      // screen, and only the first miss is reported. For example, with btnAppLanguage and
      // btnLogout both absent, the message names btnAppLanguage alone.
      id = R.id.btnAppLanguage;
      // findChildViewById searches the children of rootView and their subtrees, never rootView
      // itself. The target type is inferred from the assignment, and a null result means no
      // descendant carries this id.
      Button btnAppLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnAppLanguage == null) {
        break missingId;
      }

      id = R.id.btnBackupExport;
      Button btnBackupExport = ViewBindings.findChildViewById(rootView, id);
      if (btnBackupExport == null) {
        break missingId;
      }

      id = R.id.btnBackupImport;
      Button btnBackupImport = ViewBindings.findChildViewById(rootView, id);
      if (btnBackupImport == null) {
        break missingId;
      }

      id = R.id.btnClearCache;
      Button btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      id = R.id.btnClearSubCache;
      Button btnClearSubCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSubCache == null) {
        break missingId;
      }

      id = R.id.btnDeviceCompatibility;
      Button btnDeviceCompatibility = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceCompatibility == null) {
        break missingId;
      }

      id = R.id.btnDvrRecordings;
      Button btnDvrRecordings = ViewBindings.findChildViewById(rootView, id);
      if (btnDvrRecordings == null) {
        break missingId;
      }

      id = R.id.btnEpgMappings;
      Button btnEpgMappings = ViewBindings.findChildViewById(rootView, id);
      if (btnEpgMappings == null) {
        break missingId;
      }

      id = R.id.btnExportDiagnostics;
      Button btnExportDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (btnExportDiagnostics == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnMoviesManage;
      Button btnMoviesManage = ViewBindings.findChildViewById(rootView, id);
      if (btnMoviesManage == null) {
        break missingId;
      }

      id = R.id.btnProfiles;
      Button btnProfiles = ViewBindings.findChildViewById(rootView, id);
      if (btnProfiles == null) {
        break missingId;
      }

      id = R.id.btnRefreshCatalog;
      Button btnRefreshCatalog = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshCatalog == null) {
        break missingId;
      }

      id = R.id.btnRefreshEpg;
      Button btnRefreshEpg = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshEpg == null) {
        break missingId;
      }

      id = R.id.btnRefreshNow;
      Button btnRefreshNow = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshNow == null) {
        break missingId;
      }

      id = R.id.btnReminders;
      Button btnReminders = ViewBindings.findChildViewById(rootView, id);
      if (btnReminders == null) {
        break missingId;
      }

      id = R.id.btnSaveAudio;
      Button btnSaveAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAudio == null) {
        break missingId;
      }

      id = R.id.btnSaveNetwork;
      Button btnSaveNetwork = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveNetwork == null) {
        break missingId;
      }

      id = R.id.btnSaveOsub;
      Button btnSaveOsub = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveOsub == null) {
        break missingId;
      }

      id = R.id.btnSaveSubtitleStyle;
      Button btnSaveSubtitleStyle = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSubtitleStyle == null) {
        break missingId;
      }

      id = R.id.btnSaveTmdb;
      Button btnSaveTmdb = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveTmdb == null) {
        break missingId;
      }

      id = R.id.btnSaveTvPlayback;
      Button btnSaveTvPlayback = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveTvPlayback == null) {
        break missingId;
      }

      id = R.id.btnSeriesManage;
      Button btnSeriesManage = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesManage == null) {
        break missingId;
      }

      id = R.id.btnStartupCategories;
      Button btnStartupCategories = ViewBindings.findChildViewById(rootView, id);
      if (btnStartupCategories == null) {
        break missingId;
      }

      id = R.id.btnSubBigger;
      Button btnSubBigger = ViewBindings.findChildViewById(rootView, id);
      if (btnSubBigger == null) {
        break missingId;
      }

      id = R.id.btnSubSmaller;
      Button btnSubSmaller = ViewBindings.findChildViewById(rootView, id);
      if (btnSubSmaller == null) {
        break missingId;
      }

      id = R.id.btnSubtitleLanguages;
      Button btnSubtitleLanguages = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitleLanguages == null) {
        break missingId;
      }

      id = R.id.btnTvManage;
      Button btnTvManage = ViewBindings.findChildViewById(rootView, id);
      if (btnTvManage == null) {
        break missingId;
      }

      // Check boxes come after the buttons in the sorted order. A layout missing both a button and
      // a check box reports only the button.
      id = R.id.cbAudioAuto;
      CheckBox cbAudioAuto = ViewBindings.findChildViewById(rootView, id);
      if (cbAudioAuto == null) {
        break missingId;
      }

      id = R.id.cbDoh;
      CheckBox cbDoh = ViewBindings.findChildViewById(rootView, id);
      if (cbDoh == null) {
        break missingId;
      }

      id = R.id.cbDvrEnabled;
      CheckBox cbDvrEnabled = ViewBindings.findChildViewById(rootView, id);
      if (cbDvrEnabled == null) {
        break missingId;
      }

      id = R.id.cbLastChannelToggle;
      CheckBox cbLastChannelToggle = ViewBindings.findChildViewById(rootView, id);
      if (cbLastChannelToggle == null) {
        break missingId;
      }

      id = R.id.cbSubAuto;
      CheckBox cbSubAuto = ViewBindings.findChildViewById(rootView, id);
      if (cbSubAuto == null) {
        break missingId;
      }

      id = R.id.cbSubOutline;
      CheckBox cbSubOutline = ViewBindings.findChildViewById(rootView, id);
      if (cbSubOutline == null) {
        break missingId;
      }

      id = R.id.cbTvBigFont;
      CheckBox cbTvBigFont = ViewBindings.findChildViewById(rootView, id);
      if (cbTvBigFont == null) {
        break missingId;
      }

      id = R.id.cbTvCompact;
      CheckBox cbTvCompact = ViewBindings.findChildViewById(rootView, id);
      if (cbTvCompact == null) {
        break missingId;
      }

      id = R.id.cbTvShowEpg;
      CheckBox cbTvShowEpg = ViewBindings.findChildViewById(rootView, id);
      if (cbTvShowEpg == null) {
        break missingId;
      }

      id = R.id.cbTvShowLogo;
      CheckBox cbTvShowLogo = ViewBindings.findChildViewById(rootView, id);
      if (cbTvShowLogo == null) {
        break missingId;
      }

      // The assignment casts to EditText, so a subclass of EditText under this id is accepted just
      // as a plain EditText would be.
      id = R.id.etAudioLangs;
      EditText etAudioLangs = ViewBindings.findChildViewById(rootView, id);
      if (etAudioLangs == null) {
        break missingId;
      }

      id = R.id.etEpgTimeShiftMinutes;
      EditText etEpgTimeShiftMinutes = ViewBindings.findChildViewById(rootView, id);
      if (etEpgTimeShiftMinutes == null) {
        break missingId;
      }

      id = R.id.etMaxRetries;
      EditText etMaxRetries = ViewBindings.findChildViewById(rootView, id);
      if (etMaxRetries == null) {
        break missingId;
      }

      id = R.id.etOsubApiKey;
      EditText etOsubApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etOsubApiKey == null) {
        break missingId;
      }

      id = R.id.etOsubPass;
      EditText etOsubPass = ViewBindings.findChildViewById(rootView, id);
      if (etOsubPass == null) {
        break missingId;
      }

      id = R.id.etOsubUser;
      EditText etOsubUser = ViewBindings.findChildViewById(rootView, id);
      if (etOsubUser == null) {
        break missingId;
      }

      id = R.id.etSubCacheDays;
      EditText etSubCacheDays = ViewBindings.findChildViewById(rootView, id);
      if (etSubCacheDays == null) {
        break missingId;
      }

      id = R.id.etSubCacheMaxMb;
      EditText etSubCacheMaxMb = ViewBindings.findChildViewById(rootView, id);
      if (etSubCacheMaxMb == null) {
        break missingId;
      }

      id = R.id.etSubDelayMs;
      EditText etSubDelayMs = ViewBindings.findChildViewById(rootView, id);
      if (etSubDelayMs == null) {
        break missingId;
      }

      id = R.id.etSubPaddingPct;
      EditText etSubPaddingPct = ViewBindings.findChildViewById(rootView, id);
      if (etSubPaddingPct == null) {
        break missingId;
      }

      id = R.id.etTmdbApiKey;
      EditText etTmdbApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etTmdbApiKey == null) {
        break missingId;
      }

      id = R.id.etTmdbLang;
      EditText etTmdbLang = ViewBindings.findChildViewById(rootView, id);
      if (etTmdbLang == null) {
        break missingId;
      }

      // A missing container fails bind just as a missing widget does, even though none of its
      // children are reached through it.
      id = R.id.settingsAccountCard;
      LinearLayout settingsAccountCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsAccountCard == null) {
        break missingId;
      }

      id = R.id.settingsAudioCard;
      LinearLayout settingsAudioCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsAudioCard == null) {
        break missingId;
      }

      id = R.id.settingsBufferLabel;
      TextView settingsBufferLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsBufferLabel == null) {
        break missingId;
      }

      id = R.id.settingsCatalogHeader;
      TextView settingsCatalogHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsCatalogHeader == null) {
        break missingId;
      }

      id = R.id.settingsDecoderHelp;
      TextView settingsDecoderHelp = ViewBindings.findChildViewById(rootView, id);
      if (settingsDecoderHelp == null) {
        break missingId;
      }

      id = R.id.settingsDecoderLabel;
      TextView settingsDecoderLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsDecoderLabel == null) {
        break missingId;
      }

      id = R.id.settingsEpgShiftLabel;
      TextView settingsEpgShiftLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsEpgShiftLabel == null) {
        break missingId;
      }

      id = R.id.settingsEpgSourcesHeader;
      TextView settingsEpgSourcesHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsEpgSourcesHeader == null) {
        break missingId;
      }

      id = R.id.settingsLibraryHeader;
      TextView settingsLibraryHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsLibraryHeader == null) {
        break missingId;
      }

      id = R.id.settingsLibraryPlaybackCard;
      LinearLayout settingsLibraryPlaybackCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsLibraryPlaybackCard == null) {
        break missingId;
      }

      id = R.id.settingsMediaRow;
      LinearLayout settingsMediaRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsMediaRow == null) {
        break missingId;
      }

      // Since the target type is View, this lookup only checks presence and can never fail on the
      // view's class.
      id = R.id.settingsMediaSpacerOne;
      View settingsMediaSpacerOne = ViewBindings.findChildViewById(rootView, id);
      if (settingsMediaSpacerOne == null) {
        break missingId;
      }

      id = R.id.settingsMediaSpacerTwo;
      View settingsMediaSpacerTwo = ViewBindings.findChildViewById(rootView, id);
      if (settingsMediaSpacerTwo == null) {
        break missingId;
      }

      id = R.id.settingsMetadataCard;
      LinearLayout settingsMetadataCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsMetadataCard == null) {
        break missingId;
      }

      // The view under this id must be a RecyclerView or a subclass. Any other view class would
      // throw ClassCastException at this assignment instead of breaking out.
      id = R.id.settingsNav;
      RecyclerView settingsNav = ViewBindings.findChildViewById(rootView, id);
      if (settingsNav == null) {
        break missingId;
      }

      id = R.id.settingsNetworkCard;
      LinearLayout settingsNetworkCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsNetworkCard == null) {
        break missingId;
      }

      id = R.id.settingsNetworkRow;
      LinearLayout settingsNetworkRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsNetworkRow == null) {
        break missingId;
      }

      id = R.id.settingsPageDescription;
      TextView settingsPageDescription = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageDescription == null) {
        break missingId;
      }

      id = R.id.settingsPageTitle;
      TextView settingsPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageTitle == null) {
        break missingId;
      }

      id = R.id.settingsPrimaryRow;
      LinearLayout settingsPrimaryRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrimaryRow == null) {
        break missingId;
      }

      id = R.id.settingsRemindersHeader;
      TextView settingsRemindersHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsRemindersHeader == null) {
        break missingId;
      }

      id = R.id.settingsRetriesLabel;
      TextView settingsRetriesLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsRetriesLabel == null) {
        break missingId;
      }

      // Uses the underscore resource name while the local and field are camel case, so searching
      // the XML for settingsRoot finds nothing.
      id = R.id.settings_root;
      LinearLayout settingsRoot = ViewBindings.findChildViewById(rootView, id);
      if (settingsRoot == null) {
        break missingId;
      }

      id = R.id.settings_scroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      // No lookup or null check: findChildViewById never returns the root, and rootView arrives
      // non-null. If the root is not a LinearLayout, the cast throws here before the remaining
      // lookups run. A layout that is also missing a later view then reports the
      // ClassCastException, not the missing id.
      LinearLayout settingsShell = (LinearLayout) rootView;

      id = R.id.settingsStorageCard;
      LinearLayout settingsStorageCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsStorageCard == null) {
        break missingId;
      }

      id = R.id.settingsSubtitleStyleCard;
      LinearLayout settingsSubtitleStyleCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsSubtitleStyleCard == null) {
        break missingId;
      }

      id = R.id.settingsSubtitlesCard;
      LinearLayout settingsSubtitlesCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsSubtitlesCard == null) {
        break missingId;
      }

      // Spinners follow the same find-then-check pattern. The returned view is stored as found,
      // with its adapter and selection left exactly as the layout created them.
      id = R.id.spDecoderMode;
      Spinner spDecoderMode = ViewBindings.findChildViewById(rootView, id);
      if (spDecoderMode == null) {
        break missingId;
      }

      id = R.id.spDohProvider;
      Spinner spDohProvider = ViewBindings.findChildViewById(rootView, id);
      if (spDohProvider == null) {
        break missingId;
      }

      id = R.id.spLiveBuffer;
      Spinner spLiveBuffer = ViewBindings.findChildViewById(rootView, id);
      if (spLiveBuffer == null) {
        break missingId;
      }

      id = R.id.tvAppLanguageSummary;
      TextView tvAppLanguageSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvAppLanguageSummary == null) {
        break missingId;
      }

      id = R.id.tvDeviceProfileSummary;
      TextView tvDeviceProfileSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceProfileSummary == null) {
        break missingId;
      }

      id = R.id.tvEpgRefreshStatus;
      TextView tvEpgRefreshStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgRefreshStatus == null) {
        break missingId;
      }

      id = R.id.tvLastSync;
      TextView tvLastSync = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSync == null) {
        break missingId;
      }

      id = R.id.tvSubSizeValue;
      TextView tvSubSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSubSizeValue == null) {
        break missingId;
      }

      id = R.id.tvTvCategoriesSummary;
      TextView tvTvCategoriesSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvTvCategoriesSummary == null) {
        break missingId;
      }

      // This is the last required lookup. Once it succeeds, every local is non-null and control
      // reaches the return with no further checks.
      id = R.id.tvVodCategoriesSummary;
      TextView tvVodCategoriesSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvVodCategoriesSummary == null) {
        break missingId;
      }

      // Arguments must match the constructor's parameter order one for one. The first argument and
      // settingsShell are the same object, both cast from rootView.
      return new FragmentSettingsBinding((LinearLayout) rootView, btnAppLanguage, btnBackupExport,
          btnBackupImport, btnClearCache, btnClearSubCache, btnDeviceCompatibility, btnDvrRecordings,
          btnEpgMappings, btnExportDiagnostics, btnLogout, btnMoviesManage, btnProfiles,
          btnRefreshCatalog, btnRefreshEpg, btnRefreshNow, btnReminders, btnSaveAudio,
          btnSaveNetwork, btnSaveOsub, btnSaveSubtitleStyle, btnSaveTmdb, btnSaveTvPlayback,
          btnSeriesManage, btnStartupCategories, btnSubBigger, btnSubSmaller, btnSubtitleLanguages,
          btnTvManage, cbAudioAuto, cbDoh, cbDvrEnabled, cbLastChannelToggle, cbSubAuto,
          cbSubOutline, cbTvBigFont, cbTvCompact, cbTvShowEpg, cbTvShowLogo, etAudioLangs,
          etEpgTimeShiftMinutes, etMaxRetries, etOsubApiKey, etOsubPass, etOsubUser, etSubCacheDays,
          etSubCacheMaxMb, etSubDelayMs, etSubPaddingPct, etTmdbApiKey, etTmdbLang,
          settingsAccountCard, settingsAudioCard, settingsBufferLabel, settingsCatalogHeader,
          settingsDecoderHelp, settingsDecoderLabel, settingsEpgShiftLabel, settingsEpgSourcesHeader,
          settingsLibraryHeader, settingsLibraryPlaybackCard, settingsMediaRow, settingsMediaSpacerOne,
          settingsMediaSpacerTwo, settingsMetadataCard, settingsNav, settingsNetworkCard,
          settingsNetworkRow, settingsPageDescription, settingsPageTitle, settingsPrimaryRow,
          settingsRemindersHeader, settingsRetriesLabel, settingsRoot, settingsScroll, settingsShell,
          settingsStorageCard, settingsSubtitleStyleCard, settingsSubtitlesCard, spDecoderMode,
          spDohProvider, spLiveBuffer, tvAppLanguageSummary, tvDeviceProfileSummary,
          tvEpgRefreshStatus, tvLastSync, tvSubSizeValue, tvTvCategoriesSummary,
          tvVodCategoriesSummary);
    }
    // Reached only through a break. getResourceName turns the stored numeric id into its full
    // resource name in the form package:id/entry, so a missing btnLogout yields a name ending in
    // id/btnLogout.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException even though nothing null was dereferenced. The message
    // names only the first missing view in lookup order, so fixing it may expose the next one on
    // the following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
