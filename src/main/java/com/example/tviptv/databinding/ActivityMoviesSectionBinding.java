/*
 * Holds the movies section's nineteen child views plus its FrameLayout root as typed final fields,
 * looked up once. inflate creates the layout and passes the root to bind, which finds each view by
 * id in the order the fields are listed and either returns the binding or throws, naming the first
 * id it could not find. This class only stores references; it sets no adapter, listener or text on
 * any view.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

/**
 * Binds R.layout.activity_movies_section: a FrameLayout root holding the hero, the poster grid
 * with its state panel, and the category menu overlay, all required.
 */
public final class ActivityMoviesSectionBinding implements ViewBinding {
  /**
   * The inflated root; bind casts its argument to FrameLayout, so a layout whose root is another
   * type fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Looked up first, so if it is missing it is the id named in the error, even when other views
   * are missing too.
   */
  @NonNull
  public final Button btnSectionRetry;

  @NonNull
  public final ImageView ivHeroPoster;

  /**
   * Must be a LinearLayout or a subclass in the layout; the generic lookup casts on assignment, so
   * another type throws ClassCastException in bind.
   */
  @NonNull
  public final LinearLayout menuContainer;

  /**
   * The binding sets no adapter or layout manager on either RecyclerView; without a layout manager
   * a RecyclerView shows no items.
   */
  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final RecyclerView rvMenu;

  @NonNull
  public final TextView sectionStateMessage;

  /**
   * sectionStatePanel, sectionStateProgress, sectionStateTitle and sectionStateMessage are looked
   * up independently from the root; bind does not check how they are nested.
   */
  @NonNull
  public final LinearLayout sectionStatePanel;

  @NonNull
  public final ProgressBar sectionStateProgress;

  @NonNull
  public final TextView sectionStateTitle;

  /**
   * Found by id like the others; tvHeroOverview is looked up from the root on its own, not through
   * this field.
   */
  @NonNull
  public final ScrollView svHeroOverview;

  @NonNull
  public final TextView tvBrowserLabel;

  @NonNull
  public final TextView tvHeader;

  @NonNull
  public final TextView tvHeroFooter;

  @NonNull
  public final TextView tvHeroGenre;

  @NonNull
  public final TextView tvHeroMeta;

  @NonNull
  public final TextView tvHeroOverview;

  @NonNull
  public final TextView tvHeroTitle;

  @NonNull
  public final TextView tvSectionTitle;

  @NonNull
  public final TextView tvTopHint;

  /**
   * Private and called only from bind after all nineteen lookups succeeded, so no field is ever
   * null.
   */
  private ActivityMoviesSectionBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnSectionRetry,
      @NonNull ImageView ivHeroPoster,
      @NonNull LinearLayout menuContainer,
      @NonNull RecyclerView rv,
      @NonNull RecyclerView rvMenu,
      @NonNull TextView sectionStateMessage,
      @NonNull LinearLayout sectionStatePanel,
      @NonNull ProgressBar sectionStateProgress,
      @NonNull TextView sectionStateTitle,
      @NonNull ScrollView svHeroOverview,
      @NonNull TextView tvBrowserLabel,
      @NonNull TextView tvHeader,
      @NonNull TextView tvHeroFooter,
      @NonNull TextView tvHeroGenre,
      @NonNull TextView tvHeroMeta,
      @NonNull TextView tvHeroOverview,
      @NonNull TextView tvHeroTitle,
      @NonNull TextView tvSectionTitle,
      @NonNull TextView tvTopHint) {
    this.rootView = rootView;
    this.btnSectionRetry = btnSectionRetry;
    this.ivHeroPoster = ivHeroPoster;
    this.menuContainer = menuContainer;
    this.rv = rv;
    this.rvMenu = rvMenu;
    this.sectionStateMessage = sectionStateMessage;
    this.sectionStatePanel = sectionStatePanel;
    this.sectionStateProgress = sectionStateProgress;
    this.sectionStateTitle = sectionStateTitle;
    this.svHeroOverview = svHeroOverview;
    this.tvBrowserLabel = tvBrowserLabel;
    this.tvHeader = tvHeader;
    this.tvHeroFooter = tvHeroFooter;
    this.tvHeroGenre = tvHeroGenre;
    this.tvHeroMeta = tvHeroMeta;
    this.tvHeroOverview = tvHeroOverview;
    this.tvHeroTitle = tvHeroTitle;
    this.tvSectionTitle = tvSectionTitle;
    this.tvTopHint = tvTopHint;
  }

  /**
   * Narrows the return type to FrameLayout, so callers get the root without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMoviesSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no parent and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMoviesSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attachToParent is true; the root is added to parent afterwards,
    // before bind runs.
    View root = inflater.inflate(R.layout.activity_movies_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMoviesSectionBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; after a break it is the id that was not found.
    int id;
    // A labeled block: each failed lookup breaks out of it, skipping the constructor call at its
    // end.
    missingId: {
      id = R.id.btnSectionRetry;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when none has the id.
      Button btnSectionRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnSectionRetry == null) {
        break missingId;
      }

      id = R.id.ivHeroPoster;
      ImageView ivHeroPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivHeroPoster == null) {
        break missingId;
      }

      id = R.id.menuContainer;
      LinearLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.rvMenu;
      RecyclerView rvMenu = ViewBindings.findChildViewById(rootView, id);
      if (rvMenu == null) {
        break missingId;
      }

      id = R.id.sectionStateMessage;
      TextView sectionStateMessage = ViewBindings.findChildViewById(rootView, id);
      if (sectionStateMessage == null) {
        break missingId;
      }

      id = R.id.sectionStatePanel;
      LinearLayout sectionStatePanel = ViewBindings.findChildViewById(rootView, id);
      if (sectionStatePanel == null) {
        break missingId;
      }

      id = R.id.sectionStateProgress;
      ProgressBar sectionStateProgress = ViewBindings.findChildViewById(rootView, id);
      if (sectionStateProgress == null) {
        break missingId;
      }

      id = R.id.sectionStateTitle;
      TextView sectionStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionStateTitle == null) {
        break missingId;
      }

      id = R.id.svHeroOverview;
      ScrollView svHeroOverview = ViewBindings.findChildViewById(rootView, id);
      if (svHeroOverview == null) {
        break missingId;
      }

      id = R.id.tvBrowserLabel;
      TextView tvBrowserLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBrowserLabel == null) {
        break missingId;
      }

      id = R.id.tvHeader;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      id = R.id.tvHeroFooter;
      TextView tvHeroFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroFooter == null) {
        break missingId;
      }

      id = R.id.tvHeroGenre;
      TextView tvHeroGenre = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroGenre == null) {
        break missingId;
      }

      id = R.id.tvHeroMeta;
      TextView tvHeroMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroMeta == null) {
        break missingId;
      }

      id = R.id.tvHeroOverview;
      TextView tvHeroOverview = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroOverview == null) {
        break missingId;
      }

      id = R.id.tvHeroTitle;
      TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTitle == null) {
        break missingId;
      }

      id = R.id.tvSectionTitle;
      TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionTitle == null) {
        break missingId;
      }

      id = R.id.tvTopHint;
      TextView tvTopHint = ViewBindings.findChildViewById(rootView, id);
      if (tvTopHint == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; swapping two TextViews here would
      // still compile but put the wrong views in the fields.
      return new ActivityMoviesSectionBinding((FrameLayout) rootView, btnSectionRetry, ivHeroPoster, menuContainer, rv, rvMenu, sectionStateMessage, sectionStatePanel, sectionStateProgress, sectionStateTitle, svHeroOverview, tvBrowserLabel, tvHeader, tvHeroFooter, tvHeroGenre, tvHeroMeta, tvHeroOverview, tvHeroTitle, tvSectionTitle, tvTopHint);
    }
    // Resolves the failed id to its full resource name, such as com.example.tviptv:id/rvMenu.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with that name appended to the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
