/*
 * Wraps the search screen's inflated view tree, whose root must be a LinearLayout, and keeps a
 * direct reference to each of its eleven required child views so callers avoid repeated id
 * lookups. Both inflate overloads build the tree from R.layout.fragment_search and pass its root
 * to bind. bind resolves every child by id and either returns a fully populated instance or
 * throws. bind can also be called on its own for a tree inflated elsewhere, under the same checks.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four btn fields are TextViews, not Buttons, so the views carrying these ids in the layout
   * must be TextView or a subclass.
   */
  @NonNull
  public final TextView btnExecuteSearch;

  @NonNull
  public final TextView btnSearchMovies;

  @NonNull
  public final TextView btnSearchSeries;

  @NonNull
  public final TextView btnSearchTv;

  @NonNull
  public final EditText etProviderSearch;

  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final LinearLayout searchInputRow;

  @NonNull
  public final LinearLayout searchModeRow;

  @NonNull
  public final ProgressBar searchProgress;

  @NonNull
  public final TextView tvSearchEmpty;

  @NonNull
  public final TextView tvSearchStatus;

  private FragmentSearchBinding(@NonNull LinearLayout rootView, @NonNull TextView btnExecuteSearch,
      @NonNull TextView btnSearchMovies, @NonNull TextView btnSearchSeries,
      @NonNull TextView btnSearchTv, @NonNull EditText etProviderSearch,
      @NonNull RecyclerView rvSearchResults, @NonNull LinearLayout searchInputRow,
      @NonNull LinearLayout searchModeRow, @NonNull ProgressBar searchProgress,
      @NonNull TextView tvSearchEmpty, @NonNull TextView tvSearchStatus) {
    this.rootView = rootView;
    this.btnExecuteSearch = btnExecuteSearch;
    this.btnSearchMovies = btnSearchMovies;
    this.btnSearchSeries = btnSearchSeries;
    this.btnSearchTv = btnSearchTv;
    this.etProviderSearch = etProviderSearch;
    this.rvSearchResults = rvSearchResults;
    this.searchInputRow = searchInputRow;
    this.searchModeRow = searchModeRow;
    this.searchProgress = searchProgress;
    this.tvSearchEmpty = tvSearchEmpty;
    this.tvSearchStatus = tvSearchStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's own layout_ attributes from the XML are not turned into
    // layout params, which suits a root handed straight to a fragment or activity.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets it supply the root's layout params while the call still
    // returns the inflated root rather than the parent. Attaching is then done by hand, so parent
    // must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view throws with the root already attached to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step assigns id before its lookup, so a break leaves id naming the first absent view in
    // this order. The views after it are not checked, and only one missing id is ever reported.
    missingId: {
      id = R.id.btnExecuteSearch;
      // findChildViewById returns null when no view under rootView has the id. Its generic result
      // is cast to the declared type, so a view of the wrong class throws ClassCastException here
      // instead of breaking out.
      TextView btnExecuteSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnExecuteSearch == null) {
        break missingId;
      }

      id = R.id.btnSearchMovies;
      TextView btnSearchMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchMovies == null) {
        break missingId;
      }

      id = R.id.btnSearchSeries;
      TextView btnSearchSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchSeries == null) {
        break missingId;
      }

      id = R.id.btnSearchTv;
      TextView btnSearchTv = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchTv == null) {
        break missingId;
      }

      id = R.id.etProviderSearch;
      EditText etProviderSearch = ViewBindings.findChildViewById(rootView, id);
      if (etProviderSearch == null) {
        break missingId;
      }

      id = R.id.rvSearchResults;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.searchInputRow;
      LinearLayout searchInputRow = ViewBindings.findChildViewById(rootView, id);
      if (searchInputRow == null) {
        break missingId;
      }

      id = R.id.searchModeRow;
      LinearLayout searchModeRow = ViewBindings.findChildViewById(rootView, id);
      if (searchModeRow == null) {
        break missingId;
      }

      id = R.id.searchProgress;
      ProgressBar searchProgress = ViewBindings.findChildViewById(rootView, id);
      if (searchProgress == null) {
        break missingId;
      }

      id = R.id.tvSearchEmpty;
      TextView tvSearchEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchEmpty == null) {
        break missingId;
      }

      id = R.id.tvSearchStatus;
      TextView tvSearchStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchStatus == null) {
        break missingId;
      }

      // This is reached only when all eleven lookups succeed, and the cast still throws
      // ClassCastException if the root is not a LinearLayout.
      return new FragmentSearchBinding((LinearLayout) rootView, btnExecuteSearch, btnSearchMovies,
          btnSearchSeries, btnSearchTv, etProviderSearch, rvSearchResults, searchInputRow,
          searchModeRow, searchProgress, tvSearchEmpty, tvSearchStatus);
    }
    // Example: if searchProgress is absent, the block breaks with id equal to R.id.searchProgress,
    // and getResourceName turns it into a name such as com.example.tviptv:id/searchProgress for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked and is thrown from inflate as well as bind, so a layout lacking a
    // required id fails when the binding is created rather than at a later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
