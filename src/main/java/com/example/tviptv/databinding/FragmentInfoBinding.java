/*
 * Binds the info screen layout to fifteen typed fields: a ScrollView root holding build,
 * device-statistics, update and Telegram panels. inflate loads fragment_info, optionally attaches
 * it, and hands the root to bind. bind resolves fourteen children by id in a fixed order, takes
 * infoScroll from the root itself, and then builds the holder. The first missing id stops the walk
 * and is reported in a NullPointerException. The root is therefore exposed twice, through getRoot
 * and as infoScroll.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class FragmentInfoBinding implements ViewBinding {
  /**
   * Typed as ScrollView, so bind fails with ClassCastException when it is handed a view of any
   * other class.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Buttons are looked up as plain Button, so subclasses declared under these ids in the layout
   * also bind.
   */
  @NonNull
  public final Button btnTelegram;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final LinearLayout deviceStatsPanel;

  @NonNull
  public final ImageView imgTelegramQr;

  /**
   * Holds the same object as rootView rather than a nested view.
   */
  @NonNull
  public final ScrollView infoScroll;

  @NonNull
  public final LinearLayout telegramPanel;

  @NonNull
  public final TextView tvBuildAuthenticity;

  @NonNull
  public final TextView tvBuildCertificate;

  @NonNull
  public final TextView tvInfoVersion;

  @NonNull
  public final TextView tvInstalledDevices;

  @NonNull
  public final TextView tvOnlineUsers;

  @NonNull
  public final TextView tvUpdateNotes;

  /**
   * tvUpdateStatus, tvUpdateNotes, btnUpdate, updateProgress and updatePanel are each looked up on
   * their own. bind does not check that they sit inside updatePanel.
   */
  @NonNull
  public final TextView tvUpdateStatus;

  @NonNull
  public final LinearLayout updatePanel;

  @NonNull
  public final ProgressBar updateProgress;

  /**
   * Parameter order must match the call in bind exactly. Several neighbouring parameters share a
   * type, so a swap among the TextView or LinearLayout arguments would compile and bind the wrong
   * views.
   */
  private FragmentInfoBinding(@NonNull ScrollView rootView, @NonNull Button btnTelegram,
      @NonNull Button btnUpdate, @NonNull LinearLayout deviceStatsPanel,
      @NonNull ImageView imgTelegramQr, @NonNull ScrollView infoScroll,
      @NonNull LinearLayout telegramPanel, @NonNull TextView tvBuildAuthenticity,
      @NonNull TextView tvBuildCertificate, @NonNull TextView tvInfoVersion,
      @NonNull TextView tvInstalledDevices, @NonNull TextView tvOnlineUsers,
      @NonNull TextView tvUpdateNotes, @NonNull TextView tvUpdateStatus,
      @NonNull LinearLayout updatePanel, @NonNull ProgressBar updateProgress) {
    this.rootView = rootView;
    this.btnTelegram = btnTelegram;
    this.btnUpdate = btnUpdate;
    this.deviceStatsPanel = deviceStatsPanel;
    this.imgTelegramQr = imgTelegramQr;
    this.infoScroll = infoScroll;
    this.telegramPanel = telegramPanel;
    this.tvBuildAuthenticity = tvBuildAuthenticity;
    this.tvBuildCertificate = tvBuildCertificate;
    this.tvInfoVersion = tvInfoVersion;
    this.tvInstalledDevices = tvInstalledDevices;
    this.tvOnlineUsers = tvOnlineUsers;
    this.tvUpdateNotes = tvUpdateNotes;
    this.tvUpdateStatus = tvUpdateStatus;
    this.updatePanel = updatePanel;
    this.updateProgress = updateProgress;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so parent only provides layout params.
    // addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnTelegram;
      Button btnTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegram == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      // Panels are bound as LinearLayout. An id present on a different view type fails with
      // ClassCastException at this assignment rather than with the missing-view message.
      id = R.id.deviceStatsPanel;
      LinearLayout deviceStatsPanel = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatsPanel == null) {
        break missingId;
      }

      id = R.id.imgTelegramQr;
      ImageView imgTelegramQr = ViewBindings.findChildViewById(rootView, id);
      if (imgTelegramQr == null) {
        break missingId;
      }

      // infoScroll is taken from the root by a cast rather than a lookup, so it cannot trigger the
      // missing-view path and leaves id at its previous value. A root that is not a ScrollView
      // throws ClassCastException here.
      ScrollView infoScroll = (ScrollView) rootView;

      id = R.id.telegramPanel;
      LinearLayout telegramPanel = ViewBindings.findChildViewById(rootView, id);
      if (telegramPanel == null) {
        break missingId;
      }

      id = R.id.tvBuildAuthenticity;
      TextView tvBuildAuthenticity = ViewBindings.findChildViewById(rootView, id);
      if (tvBuildAuthenticity == null) {
        break missingId;
      }

      id = R.id.tvBuildCertificate;
      TextView tvBuildCertificate = ViewBindings.findChildViewById(rootView, id);
      if (tvBuildCertificate == null) {
        break missingId;
      }

      id = R.id.tvInfoVersion;
      TextView tvInfoVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoVersion == null) {
        break missingId;
      }

      id = R.id.tvInstalledDevices;
      TextView tvInstalledDevices = ViewBindings.findChildViewById(rootView, id);
      if (tvInstalledDevices == null) {
        break missingId;
      }

      id = R.id.tvOnlineUsers;
      TextView tvOnlineUsers = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineUsers == null) {
        break missingId;
      }

      id = R.id.tvUpdateNotes;
      TextView tvUpdateNotes = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateNotes == null) {
        break missingId;
      }

      id = R.id.tvUpdateStatus;
      TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      id = R.id.updatePanel;
      LinearLayout updatePanel = ViewBindings.findChildViewById(rootView, id);
      if (updatePanel == null) {
        break missingId;
      }

      id = R.id.updateProgress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups have succeeded.
      return new FragmentInfoBinding((ScrollView) rootView, btnTelegram, btnUpdate,
          deviceStatsPanel, imgTelegramQr, infoScroll, telegramPanel, tvBuildAuthenticity,
          tvBuildCertificate, tvInfoVersion, tvInstalledDevices, tvOnlineUsers, tvUpdateNotes,
          tvUpdateStatus, updatePanel, updateProgress);
    }
    // Lookup order decides the message. With both tvInfoVersion and updatePanel absent, the walk
    // stops at tvInfoVersion and only that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
