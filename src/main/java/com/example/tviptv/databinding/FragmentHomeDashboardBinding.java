/*
 * Binds the home dashboard layout, a LinearLayout root holding four LinearLayout cards for movies,
 * series, settings and TV, to typed fields. inflate loads fragment_home_dashboard without
 * attaching it, optionally adds it to the parent, then calls bind. bind looks up the cards in
 * alphabetical id order and returns a holder only when all four exist; otherwise it throws.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class FragmentHomeDashboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each card field is typed LinearLayout, so if one of these ids sits on a view of another class,
   * the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final LinearLayout cardMovies;

  @NonNull
  public final LinearLayout cardSeries;

  @NonNull
  public final LinearLayout cardSettings;

  @NonNull
  public final LinearLayout cardTv;

  private FragmentHomeDashboardBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout cardMovies, @NonNull LinearLayout cardSeries,
      @NonNull LinearLayout cardSettings, @NonNull LinearLayout cardTv) {
    this.rootView = rootView;
    this.cardMovies = cardMovies;
    this.cardSeries = cardSeries;
    this.cardSettings = cardSettings;
    this.cardTv = cardTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_home_dashboard, parent, false);
    // An attachToParent of true with a null parent throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeDashboardBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.cardMovies;
      LinearLayout cardMovies = ViewBindings.findChildViewById(rootView, id);
      if (cardMovies == null) {
        break missingId;
      }

      id = R.id.cardSeries;
      LinearLayout cardSeries = ViewBindings.findChildViewById(rootView, id);
      if (cardSeries == null) {
        break missingId;
      }

      id = R.id.cardSettings;
      LinearLayout cardSettings = ViewBindings.findChildViewById(rootView, id);
      if (cardSettings == null) {
        break missingId;
      }

      id = R.id.cardTv;
      LinearLayout cardTv = ViewBindings.findChildViewById(rootView, id);
      if (cardTv == null) {
        break missingId;
      }

      // All four lookups have passed; rootView itself must be a LinearLayout for this cast to
      // succeed.
      return new FragmentHomeDashboardBinding((LinearLayout) rootView, cardMovies, cardSeries,
          cardSettings, cardTv);
    }
    // For example, a layout lacking cardSeries exits after the cardMovies check and reports
    // cardSeries, and the later cards are not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
