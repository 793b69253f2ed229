/*
 * Binds the activity_home layout: a LinearLayout root and nine views under it, namely a
 * FrameLayout, a RecyclerView, two LinearLayouts, a ProgressBar and four TextViews. inflate
 * creates the tree and delegates to bind. bind fetches each view by ID in field order and calls
 * the private constructor only then. An absent view ends the lookup with a NullPointerException
 * that names its ID.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Every field is final and set once by the constructor; none can be null, because bind returns
 * only after all nine lookups succeed.
 */
public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final RecyclerView leftMenu;

  @NonNull
  public final LinearLayout mainMenuPanel;

  @NonNull
  public final ProgressBar syncProgressBar;

  @NonNull
  public final TextView syncProgressCount;

  @NonNull
  public final TextView syncProgressDetail;

  @NonNull
  public final LinearLayout syncProgressPanel;

  @NonNull
  public final TextView syncProgressTitle;

  @NonNull
  public final TextView tvMissingCreds;

  /**
   * Private, so bind is the only source of instances and the non-null guarantee holds for every
   * field.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout contentContainer, @NonNull RecyclerView leftMenu,
      @NonNull LinearLayout mainMenuPanel, @NonNull ProgressBar syncProgressBar,
      @NonNull TextView syncProgressCount, @NonNull TextView syncProgressDetail,
      @NonNull LinearLayout syncProgressPanel, @NonNull TextView syncProgressTitle,
      @NonNull TextView tvMissingCreds) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.leftMenu = leftMenu;
    this.mainMenuPanel = mainMenuPanel;
    this.syncProgressBar = syncProgressBar;
    this.syncProgressCount = syncProgressCount;
    this.syncProgressDetail = syncProgressDetail;
    this.syncProgressPanel = syncProgressPanel;
    this.syncProgressTitle = syncProgressTitle;
    this.tvMissingCreds = tvMissingCreds;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters, because attachToRoot is always false; the
    // addView below attaches when asked, and a true attachToParent with a null parent throws
    // there.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Look up each required view; the first missing one is reported by its ID.
    int id;
    // id is assigned before each lookup so that a break leaves it pointing at the view that
    // failed; contentContainer is checked first and tvMissingCreds last.
    missingId: {
      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.leftMenu;
      RecyclerView leftMenu = ViewBindings.findChildViewById(rootView, id);
      if (leftMenu == null) {
        break missingId;
      }

      id = R.id.mainMenuPanel;
      // mainMenuPanel, like syncProgressPanel below, is a LinearLayout found beneath the root and
      // is distinct from the root LinearLayout returned by getRoot.
      LinearLayout mainMenuPanel = ViewBindings.findChildViewById(rootView, id);
      if (mainMenuPanel == null) {
        break missingId;
      }

      id = R.id.syncProgressBar;
      ProgressBar syncProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressBar == null) {
        break missingId;
      }

      id = R.id.syncProgressCount;
      TextView syncProgressCount = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressCount == null) {
        break missingId;
      }

      id = R.id.syncProgressDetail;
      TextView syncProgressDetail = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressDetail == null) {
        break missingId;
      }

      id = R.id.syncProgressPanel;
      LinearLayout syncProgressPanel = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressPanel == null) {
        break missingId;
      }

      id = R.id.syncProgressTitle;
      TextView syncProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (syncProgressTitle == null) {
        break missingId;
      }

      id = R.id.tvMissingCreds;
      TextView tvMissingCreds = ViewBindings.findChildViewById(rootView, id);
      if (tvMissingCreds == null) {
        break missingId;
      }

      // Reached only when all nine views were found; the root must itself be a LinearLayout, or
      // the cast throws a ClassCastException.
      return new ActivityHomeBinding((LinearLayout) rootView, contentContainer, leftMenu,
          mainMenuPanel, syncProgressBar, syncProgressCount, syncProgressDetail, syncProgressPanel,
          syncProgressTitle, tvMissingCreds);
    }
    // E.g. if syncProgressBar is absent, the first three lookups succeed, id holds
    // R.id.syncProgressBar, and the message ends with that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
