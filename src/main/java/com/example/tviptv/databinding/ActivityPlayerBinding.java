/*
 * Holds typed references to every control of the player screen: the TvPlayerView and its
 * ProgressBar, the top bar, the title, clock and battery texts, and the image buttons and icons
 * for audio, subtitles, resize, back, lock and media info. An inflate overload creates the layout
 * and passes its root to bind. bind finds all thirteen ids in one pass and builds the binding only
 * when each one is present. Every field is final and non-null, so callers can wire listeners
 * without null checks as soon as bind returns.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.example.tviptv.player.ui.TvPlayerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds activity_player: the player view, its loading spinner and the top bar, all of them required.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * bind casts the given view to FrameLayout, so the layout's root must be a FrameLayout or bind
   * throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnAudio;

  @NonNull
  public final ImageButton btnSubtitles;

  /**
   * Declared as ImageButton, so the typed lookup in bind throws ClassCastException if the layout
   * puts another widget type under the exoResize id.
   */
  @NonNull
  public final ImageButton exoResize;

  @NonNull
  public final ImageView ivBackPlayer;

  @NonNull
  public final ImageView ivBatteryInfo;

  @NonNull
  public final ImageView ivLock;

  @NonNull
  public final ImageView ivMediaInfo;

  @NonNull
  public final ProgressBar pbPlayer;

  @NonNull
  public final LinearLayout playerTopBar;

  /**
   * Typed as the app's own TvPlayerView, so the layout must use that class for playerView. A view
   * of another class fails the lookup cast in bind.
   */
  @NonNull
  public final TvPlayerView playerView;

  @NonNull
  public final TextView tvBatteryPct;

  @NonNull
  public final TextView tvClock;

  @NonNull
  public final TextView tvPlayerTitle;

  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnAudio, @NonNull ImageButton btnSubtitles, @NonNull ImageButton exoResize, @NonNull ImageView ivBackPlayer, @NonNull ImageView ivBatteryInfo, @NonNull ImageView ivLock, @NonNull ImageView ivMediaInfo, @NonNull ProgressBar pbPlayer, @NonNull LinearLayout playerTopBar, @NonNull TvPlayerView playerView, @NonNull TextView tvBatteryPct, @NonNull TextView tvClock, @NonNull TextView tvPlayerTitle) {
    this.rootView = rootView;
    this.btnAudio = btnAudio;
    this.btnSubtitles = btnSubtitles;
    this.exoResize = exoResize;
    this.ivBackPlayer = ivBackPlayer;
    this.ivBatteryInfo = ivBatteryInfo;
    this.ivLock = ivLock;
    this.ivMediaInfo = ivMediaInfo;
    this.pbPlayer = pbPlayer;
    this.playerTopBar = playerTopBar;
    this.playerView = playerView;
    this.tvBatteryPct = tvBatteryPct;
    this.tvClock = tvClock;
    this.tvPlayerTitle = tvPlayerTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no LayoutParams from its XML layout_ attributes. Use the
    // three-argument form when the container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToRoot false keeps the returned view as the layout
    // root, which is what bind expects. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // The checks run in field order, so when several ids are missing the message names the first
    // one. With both ivLock and tvClock absent, it reports ivLock.
    missingId: {
      id = R.id.btnAudio;
      ImageButton btnAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnAudio == null) {
        break missingId;
      }

      id = R.id.btnSubtitles;
      ImageButton btnSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitles == null) {
        break missingId;
      }

      id = R.id.exoResize;
      ImageButton exoResize = ViewBindings.findChildViewById(rootView, id);
      if (exoResize == null) {
        break missingId;
      }

      id = R.id.ivBackPlayer;
      ImageView ivBackPlayer = ViewBindings.findChildViewById(rootView, id);
      if (ivBackPlayer == null) {
        break missingId;
      }

      id = R.id.ivBatteryInfo;
      ImageView ivBatteryInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivBatteryInfo == null) {
        break missingId;
      }

      id = R.id.ivLock;
      ImageView ivLock = ViewBindings.findChildViewById(rootView, id);
      if (ivLock == null) {
        break missingId;
      }

      id = R.id.ivMediaInfo;
      ImageView ivMediaInfo = ViewBindings.findChildViewById(rootView, id);
      if (ivMediaInfo == null) {
        break missingId;
      }

      id = R.id.pbPlayer;
      ProgressBar pbPlayer = ViewBindings.findChildViewById(rootView, id);
      if (pbPlayer == null) {
        break missingId;
      }

      id = R.id.playerTopBar;
      LinearLayout playerTopBar = ViewBindings.findChildViewById(rootView, id);
      if (playerTopBar == null) {
        break missingId;
      }

      id = R.id.playerView;
      TvPlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.tvBatteryPct;
      TextView tvBatteryPct = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryPct == null) {
        break missingId;
      }

      id = R.id.tvClock;
      TextView tvClock = ViewBindings.findChildViewById(rootView, id);
      if (tvClock == null) {
        break missingId;
      }

      id = R.id.tvPlayerTitle;
      TextView tvPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerTitle == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed. The arguments must follow the
      // constructor's parameter order, because several share a type: tvBatteryPct, tvClock and
      // tvPlayerTitle are all TextViews, and a swap would still compile.
      return new ActivityPlayerBinding((FrameLayout) rootView, btnAudio, btnSubtitles, exoResize, ivBackPlayer, ivBatteryInfo, ivLock, ivMediaInfo, pbPlayer, playerTopBar, playerView, tvBatteryPct, tvClock, tvPlayerTitle);
    }
    // getResourceName gives the id in package:type/entry form, and the exception message carries
    // that form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
