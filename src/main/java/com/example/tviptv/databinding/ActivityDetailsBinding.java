/*
 * Looks up the details screen's seven views once and exposes them as typed final fields. inflate
 * creates the layout and hands its root to bind; bind finds each view by id in a fixed order and
 * either builds the binding or throws, naming the first missing id. The constructor is private, so
 * bind is the only way to get an instance.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds R.layout.activity_details: a LinearLayout root with the poster, title, meta line,
 * overview and the play, favourite and watched buttons, all required.
 */
public final class ActivityDetailsBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the given view to LinearLayout, so a root of another type
   * fails there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFavorite;

  @NonNull
  public final Button btnPlay;

  @NonNull
  public final Button btnWatched;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvOverview;

  @NonNull
  public final TextView tvTitle;

  private ActivityDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnFavorite,
      @NonNull Button btnPlay,
      @NonNull Button btnWatched,
      @NonNull ImageView ivPoster,
      @NonNull TextView tvMeta,
      @NonNull TextView tvOverview,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnFavorite = btnFavorite;
    this.btnPlay = btnPlay;
    this.btnWatched = btnWatched;
    this.ivPoster = ivPoster;
    this.tvMeta = tvMeta;
    this.tvOverview = tvOverview;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflating, so the root is inside parent before bind
    // runs; a given parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailsBinding bind(@NonNull View rootView) {
    // After a break, id still holds the id whose lookup failed, which the error message reports.
    int id;
    // Any null lookup breaks out of this labeled block; the return at its end is reached only when
    // all seven views exist.
    missingId: {
      id = R.id.btnFavorite;
      // Returns null when no view below rootView has the id; the result is cast to the declared
      // type, so a view of the wrong type throws ClassCastException.
      Button btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnPlay;
      Button btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnWatched;
      Button btnWatched = ViewBindings.findChildViewById(rootView, id);
      if (btnWatched == null) {
        break missingId;
      }

      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tvOverview;
      TextView tvOverview = ViewBindings.findChildViewById(rootView, id);
      if (tvOverview == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ActivityDetailsBinding((LinearLayout) rootView, btnFavorite, btnPlay, btnWatched, ivPoster, tvMeta, tvOverview, tvTitle);
    }
    // getResourceName gives the full name, such as com.example.tviptv:id/tvMeta.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
