/*
 * Resolves the two-pane screen's view tree, rooted in a LinearLayout, into 28 required child
 * views, each exposed as a public final field. inflate builds the tree from
 * R.layout.fragment_two_pane and hands the root to bind. bind looks up each id once, stops at the
 * first one that is absent, and otherwise builds the binding through the private constructor.
 * Callers then read the fields directly instead of searching the tree again.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class FragmentTwoPaneBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Containers such as bodyContainer are bound like leaf views: bind checks only that each id
   * exists somewhere under the root, not where it sits in the tree.
   */
  @NonNull
  public final LinearLayout bodyContainer;

  /**
   * This is the only Button field, and the btnHero fields below are TextViews. Each view in the
   * layout must be of its field's declared class or a subclass.
   */
  @NonNull
  public final Button btnContentRetry;

  @NonNull
  public final TextView btnHeroInfo;

  @NonNull
  public final TextView btnHeroTrailer;

  @NonNull
  public final FrameLayout contentListFrame;

  @NonNull
  public final LinearLayout contentPane;

  @NonNull
  public final TextView contentStateMessage;

  @NonNull
  public final LinearLayout contentStatePanel;

  @NonNull
  public final ProgressBar contentStateProgress;

  @NonNull
  public final TextView contentStateTitle;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout heroActions;

  @NonNull
  public final FrameLayout heroContainer;

  /**
   * Must be a ScrollView or a subclass; a HorizontalScrollView is neither, so using one under this
   * id would make bind throw ClassCastException.
   */
  @NonNull
  public final ScrollView heroOverviewScroll;

  @NonNull
  public final ImageView ivHeroBackdrop;

  @NonNull
  public final RecyclerView rvLeft;

  /**
   * rvLeft and rvRight share a type, as do many of the TextView fields. Swapping two same-typed
   * arguments in the constructor call therefore compiles and silently binds views to the wrong
   * fields.
   */
  @NonNull
  public final RecyclerView rvRight;

  @NonNull
  public final LinearLayout sectionTopBar;

  @NonNull
  public final TextView tvCategoryLoadStatus;

  @NonNull
  public final LinearLayout tvCategoryShell;

  @NonNull
  public final TextView tvChannelListHeader;

  @NonNull
  public final TextView tvHeroCategory;

  @NonNull
  public final TextView tvHeroMeta;

  @NonNull
  public final TextView tvHeroNavigationHint;

  @NonNull
  public final TextView tvHeroOverview;

  @NonNull
  public final TextView tvHeroPageInfo;

  @NonNull
  public final TextView tvHeroTitle;

  @NonNull
  public final TextView tvSectionHeading;

  /**
   * Private and positional: the 29 parameters are stored in the order bind passes them, and that
   * order alone ties each found view to its field.
   */
  private FragmentTwoPaneBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bodyContainer, @NonNull Button btnContentRetry,
      @NonNull TextView btnHeroInfo, @NonNull TextView btnHeroTrailer,
      @NonNull FrameLayout contentListFrame, @NonNull LinearLayout contentPane,
      @NonNull TextView contentStateMessage, @NonNull LinearLayout contentStatePanel,
      @NonNull ProgressBar contentStateProgress, @NonNull TextView contentStateTitle,
      @NonNull EditText etSearch, @NonNull LinearLayout heroActions,
      @NonNull FrameLayout heroContainer, @NonNull ScrollView heroOverviewScroll,
      @NonNull ImageView ivHeroBackdrop, @NonNull RecyclerView rvLeft, @NonNull RecyclerView rvRight,
      @NonNull LinearLayout sectionTopBar, @NonNull TextView tvCategoryLoadStatus,
      @NonNull LinearLayout tvCategoryShell, @NonNull TextView tvChannelListHeader,
      @NonNull TextView tvHeroCategory, @NonNull TextView tvHeroMeta,
      @NonNull TextView tvHeroNavigationHint, @NonNull TextView tvHeroOverview,
      @NonNull TextView tvHeroPageInfo, @NonNull TextView tvHeroTitle,
      @NonNull TextView tvSectionHeading) {
    this.rootView = rootView;
    this.bodyContainer = bodyContainer;
    this.btnContentRetry = btnContentRetry;
    this.btnHeroInfo = btnHeroInfo;
    this.btnHeroTrailer = btnHeroTrailer;
    this.contentListFrame = contentListFrame;
    this.contentPane = contentPane;
    this.contentStateMessage = contentStateMessage;
    this.contentStatePanel = contentStatePanel;
    this.contentStateProgress = contentStateProgress;
    this.contentStateTitle = contentStateTitle;
    this.etSearch = etSearch;
    this.heroActions = heroActions;
    this.heroContainer = heroContainer;
    this.heroOverviewScroll = heroOverviewScroll;
    this.ivHeroBackdrop = ivHeroBackdrop;
    this.rvLeft = rvLeft;
    this.rvRight = rvRight;
    this.sectionTopBar = sectionTopBar;
    this.tvCategoryLoadStatus = tvCategoryLoadStatus;
    this.tvCategoryShell = tvCategoryShell;
    this.tvChannelListHeader = tvChannelListHeader;
    this.tvHeroCategory = tvHeroCategory;
    this.tvHeroMeta = tvHeroMeta;
    this.tvHeroNavigationHint = tvHeroNavigationHint;
    this.tvHeroOverview = tvHeroOverview;
    this.tvHeroPageInfo = tvHeroPageInfo;
    this.tvHeroTitle = tvHeroTitle;
    this.tvSectionHeading = tvSectionHeading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTwoPaneBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params; use the
    // three-argument form when the root goes into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTwoPaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with false lets it supply layout params while the call returns the inflated
    // root instead of the parent. parent must be non-null when attachToParent is true, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.fragment_two_pane, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view throws with the root already attached.
    return bind(root);
  }

  @NonNull
  public static FragmentTwoPaneBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step assigns id before looking up, so a break leaves id naming the first absent view in
    // this order. Later views are not checked, and only one missing id is reported even if several
    // are absent.
    missingId: {
      id = R.id.bodyContainer;
      // findChildViewById returns null when no view under rootView carries the id, and that null
      // is the only case that breaks out of the block.
      LinearLayout bodyContainer = ViewBindings.findChildViewById(rootView, id);
      if (bodyContainer == null) {
        break missingId;
      }

      id = R.id.btnContentRetry;
      // The generic result is cast to Button on assignment, so a view of another class under this
      // id throws ClassCastException rather than breaking.
      Button btnContentRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnContentRetry == null) {
        break missingId;
      }

      id = R.id.btnHeroInfo;
      TextView btnHeroInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnHeroInfo == null) {
        break missingId;
      }

      id = R.id.btnHeroTrailer;
      TextView btnHeroTrailer = ViewBindings.findChildViewById(rootView, id);
      if (btnHeroTrailer == null) {
        break missingId;
      }

      id = R.id.contentListFrame;
      FrameLayout contentListFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentListFrame == null) {
        break missingId;
      }

      id = R.id.contentPane;
      LinearLayout contentPane = ViewBindings.findChildViewById(rootView, id);
      if (contentPane == null) {
        break missingId;
      }

      id = R.id.contentStateMessage;
      TextView contentStateMessage = ViewBindings.findChildViewById(rootView, id);
      if (contentStateMessage == null) {
        break missingId;
      }

      id = R.id.contentStatePanel;
      LinearLayout contentStatePanel = ViewBindings.findChildViewById(rootView, id);
      if (contentStatePanel == null) {
        break missingId;
      }

      id = R.id.contentStateProgress;
      ProgressBar contentStateProgress = ViewBindings.findChildViewById(rootView, id);
      if (contentStateProgress == null) {
        break missingId;
      }

      id = R.id.contentStateTitle;
      TextView contentStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (contentStateTitle == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.heroActions;
      LinearLayout heroActions = ViewBindings.findChildViewById(rootView, id);
      if (heroActions == null) {
        break missingId;
      }

      id = R.id.heroContainer;
      FrameLayout heroContainer = ViewBindings.findChildViewById(rootView, id);
      if (heroContainer == null) {
        break missingId;
      }

      id = R.id.heroOverviewScroll;
      ScrollView heroOverviewScroll = ViewBindings.findChildViewById(rootView, id);
      if (heroOverviewScroll == null) {
        break missingId;
      }

      id = R.id.ivHeroBackdrop;
      ImageView ivHeroBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (ivHeroBackdrop == null) {
        break missingId;
      }

      id = R.id.rvLeft;
      RecyclerView rvLeft = ViewBindings.findChildViewById(rootView, id);
      if (rvLeft == null) {
        break missingId;
      }

      id = R.id.rvRight;
      RecyclerView rvRight = ViewBindings.findChildViewById(rootView, id);
      if (rvRight == null) {
        break missingId;
      }

      id = R.id.sectionTopBar;
      LinearLayout sectionTopBar = ViewBindings.findChildViewById(rootView, id);
      if (sectionTopBar == null) {
        break missingId;
      }

      id = R.id.tvCategoryLoadStatus;
      TextView tvCategoryLoadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryLoadStatus == null) {
        break missingId;
      }

      id = R.id.tvCategoryShell;
      // This lookup expects a LinearLayout despite the tv prefix, so a TextView placed under
      // R.id.tvCategoryShell would fail the cast.
      LinearLayout tvCategoryShell = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryShell == null) {
        break missingId;
      }

      id = R.id.tvChannelListHeader;
      TextView tvChannelListHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelListHeader == null) {
        break missingId;
      }

      id = R.id.tvHeroCategory;
      TextView tvHeroCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroCategory == null) {
        break missingId;
      }

      id = R.id.tvHeroMeta;
      TextView tvHeroMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroMeta == null) {
        break missingId;
      }

      id = R.id.tvHeroNavigationHint;
      TextView tvHeroNavigationHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroNavigationHint == null) {
        break missingId;
      }

      id = R.id.tvHeroOverview;
      TextView tvHeroOverview = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroOverview == null) {
        break missingId;
      }

      id = R.id.tvHeroPageInfo;
      TextView tvHeroPageInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroPageInfo == null) {
        break missingId;
      }

      id = R.id.tvHeroTitle;
      TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTitle == null) {
        break missingId;
      }

      id = R.id.tvSectionHeading;
      TextView tvSectionHeading = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionHeading == null) {
        break missingId;
      }

      // This is reached only after all 28 lookups succeed, and the root cast throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new FragmentTwoPaneBinding((LinearLayout) rootView, bodyContainer, btnContentRetry,
          btnHeroInfo, btnHeroTrailer, contentListFrame, contentPane, contentStateMessage,
          contentStatePanel, contentStateProgress, contentStateTitle, etSearch, heroActions,
          heroContainer, heroOverviewScroll, ivHeroBackdrop, rvLeft, rvRight, sectionTopBar,
          tvCategoryLoadStatus, tvCategoryShell, tvChannelListHeader, tvHeroCategory, tvHeroMeta,
          tvHeroNavigationHint, tvHeroOverview, tvHeroPageInfo, tvHeroTitle, tvSectionHeading);
    }
    // Example: with every view present except heroActions, the block breaks at its lookup with id
    // equal to R.id.heroActions, and getResourceName yields a name such as
    // com.example.tviptv:id/heroActions.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked and is raised from inflate as well, so a layout missing any
    // required id fails when the binding is made rather than at a later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
