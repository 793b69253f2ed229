/*
 * Binds one poster item so list code can fill the image, title, meta, rating, overview and watched
 * badge through fields instead of repeated view lookups. Each inflated poster view is bound once.
 * bind returns only when all six ids are present and otherwise throws, naming the first one
 * missing. getRoot gives the frame to hand back to the container.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds R.layout.item_poster: a FrameLayout root with the poster image, title, meta, rating,
 * overview and the watched badge, all required.
 */
public final class ItemPosterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvOverview;

  @NonNull
  public final TextView tvRating;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWatchedBadge;

  private ItemPosterBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivPoster,
      @NonNull TextView tvMeta, @NonNull TextView tvOverview, @NonNull TextView tvRating,
      @NonNull TextView tvTitle, @NonNull TextView tvWatchedBadge) {
    this.rootView = rootView;
    this.ivPoster = ivPoster;
    this.tvMeta = tvMeta;
    this.tvOverview = tvOverview;
    this.tvRating = tvRating;
    this.tvTitle = tvTitle;
    this.tvWatchedBadge = tvWatchedBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing the parent lets its LayoutParams type be built from the item's layout_ attributes. A
   * false attachToParent leaves adding the view to the caller.
   */
  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterBinding bind(@NonNull View rootView) {
    // This is the id in hand when a lookup fails, and after the block it names the missing view.
    // The checks go ivPoster, tvMeta, tvOverview, tvRating, tvTitle, tvWatchedBadge, so a layout
    // that lacks only tvRating and tvTitle reports tvRating.
    int id;
    missingId: {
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

      id = R.id.tvRating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWatchedBadge;
      TextView tvWatchedBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchedBadge == null) {
        break missingId;
      }

      // The constructor arguments follow that same order. Five of them are TextViews, so a swapped
      // pair would still compile but would put text in the wrong view.
      return new ItemPosterBinding((FrameLayout) rootView, ivPoster, tvMeta, tvOverview, tvRating,
          tvTitle, tvWatchedBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
