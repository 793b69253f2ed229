/*
 * Binds the activity_episodes layout to a LinearLayout root and seven views below it: an EditText,
 * two RecyclerViews and four TextViews. Both inflate overloads end in bind, which checks the views
 * by ID in a fixed order and builds the holder only when every one is found. Otherwise bind throws
 * a NullPointerException naming the first absent ID.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Fields are final and assigned once, so the references read from an instance never change and,
 * because of the checks in bind, are never null.
 */
public final class ActivityEpisodesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final RecyclerView rvSeasons;

  @NonNull
  public final TextView tvEmptyEpisodes;

  @NonNull
  public final TextView tvEpisodeCount;

  @NonNull
  public final TextView tvHeader;

  @NonNull
  public final TextView tvSeasonTitle;

  /**
   * Private; bind is its only caller, which keeps every argument non-null.
   */
  private ActivityEpisodesBinding(@NonNull LinearLayout rootView, @NonNull EditText etSearch,
      @NonNull RecyclerView rv, @NonNull RecyclerView rvSeasons, @NonNull TextView tvEmptyEpisodes,
      @NonNull TextView tvEpisodeCount, @NonNull TextView tvHeader,
      @NonNull TextView tvSeasonTitle) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.rv = rv;
    this.rvSeasons = rvSeasons;
    this.tvEmptyEpisodes = tvEmptyEpisodes;
    this.tvEpisodeCount = tvEpisodeCount;
    this.tvHeader = tvHeader;
    this.tvSeasonTitle = tvSeasonTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpisodesBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with parent null and attachToParent false, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpisodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; when attachToParent is true the root is added to parent by
    // the call below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_episodes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpisodesBinding bind(@NonNull View rootView) {
    // Look up each required view; the first missing one is reported by its ID.
    int id;
    // A break exits with id still holding the ID last tried; rv is checked second, so if only rv
    // is absent the message names rv even though every later view exists.
    missingId: {
      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.rvSeasons;
      RecyclerView rvSeasons = ViewBindings.findChildViewById(rootView, id);
      if (rvSeasons == null) {
        break missingId;
      }

      id = R.id.tvEmptyEpisodes;
      TextView tvEmptyEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyEpisodes == null) {
        break missingId;
      }

      id = R.id.tvEpisodeCount;
      TextView tvEpisodeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeCount == null) {
        break missingId;
      }

      id = R.id.tvHeader;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      id = R.id.tvSeasonTitle;
      TextView tvSeasonTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSeasonTitle == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast throws a ClassCastException if the
      // root is not a LinearLayout.
      return new ActivityEpisodesBinding((LinearLayout) rootView, etSearch, rv, rvSeasons,
          tvEmptyEpisodes, tvEpisodeCount, tvHeader, tvSeasonTitle);
    }
    // getResourceName turns the numeric ID into a readable resource name for the message, e.g. one
    // ending in id/tvSeasonTitle when that last lookup is the one that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
