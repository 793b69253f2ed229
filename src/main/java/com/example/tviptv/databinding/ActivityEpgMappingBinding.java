/*
 * Binds the activity_epg_mapping layout: a LinearLayout root plus ten views beneath it, namely
 * three Buttons, an EditText, two RecyclerViews and four TextViews. inflate builds the tree and
 * passes it to bind. bind looks up the views by ID in field order and constructs the holder only
 * when all are present; otherwise it throws a NullPointerException naming the first absent ID.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * All references are final and set once by the private constructor, so they stay non-null for the
 * life of the object.
 */
public final class ActivityEpgMappingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final Button btnSearch;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final RecyclerView rvResults;

  @NonNull
  public final RecyclerView rvSources;

  @NonNull
  public final TextView tvChannel;

  @NonNull
  public final TextView tvCurrent;

  @NonNull
  public final TextView tvResultsTitle;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so an instance only comes from bind, after its null checks have passed.
   */
  private ActivityEpgMappingBinding(@NonNull LinearLayout rootView, @NonNull Button btnClose,
      @NonNull Button btnRefresh, @NonNull Button btnSearch, @NonNull EditText etSearch,
      @NonNull RecyclerView rvResults, @NonNull RecyclerView rvSources, @NonNull TextView tvChannel,
      @NonNull TextView tvCurrent, @NonNull TextView tvResultsTitle, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnRefresh = btnRefresh;
    this.btnSearch = btnSearch;
    this.etSearch = etSearch;
    this.rvResults = rvResults;
    this.rvSources = rvSources;
    this.tvChannel = tvChannel;
    this.tvCurrent = tvCurrent;
    this.tvResultsTitle = tvResultsTitle;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpgMappingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpgMappingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given: parent only supplies layout parameters,
    // and the explicit addView below does the attaching, so root is always the layout's own root
    // view. A true attachToParent with a null parent fails with a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_epg_mapping, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpgMappingBinding bind(@NonNull View rootView) {
    // Look up each required view; the first missing one is reported by its ID.
    int id;
    // id is set before every lookup so that a break leaves it naming the view that failed; views
    // are checked from btnClose through tvStatus in that order.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      Button btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rvResults;
      RecyclerView rvResults = ViewBindings.findChildViewById(rootView, id);
      if (rvResults == null) {
        break missingId;
      }

      id = R.id.rvSources;
      RecyclerView rvSources = ViewBindings.findChildViewById(rootView, id);
      if (rvSources == null) {
        break missingId;
      }

      id = R.id.tvChannel;
      TextView tvChannel = ViewBindings.findChildViewById(rootView, id);
      if (tvChannel == null) {
        break missingId;
      }

      id = R.id.tvCurrent;
      TextView tvCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrent == null) {
        break missingId;
      }

      id = R.id.tvResultsTitle;
      TextView tvResultsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultsTitle == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Runs only when all ten lookups succeeded; the root must be a LinearLayout or the cast
      // throws a ClassCastException.
      return new ActivityEpgMappingBinding((LinearLayout) rootView, btnClose, btnRefresh, btnSearch,
          etSearch, rvResults, rvSources, tvChannel, tvCurrent, tvResultsTitle, tvStatus);
    }
    // E.g. with etSearch absent, the three buttons are found first, id holds R.id.etSearch, and
    // the exception message ends with that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
