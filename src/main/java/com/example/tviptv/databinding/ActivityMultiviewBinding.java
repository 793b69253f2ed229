/*
 * Inflates or wraps the Multiview screen layout and returns typed references to its root, its
 * bottom row and the four tile bindings. Both inflate overloads end in bind, and bind can also be
 * called directly on a view inflated elsewhere. bind looks every view up once, so each public
 * field is fixed for the life of the binding and points into the same tree that getRoot returns.
 * Each tile is bound in turn through ItemMultiviewTileBinding, so a tile that lacks its own
 * children fails there.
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

/**
 * Binds activity_multiview: four included tiles in two rows; the bottom row is hidden in
 * two-screen mode.
 */
public final class ActivityMultiviewBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which returns it typed as LinearLayout rather than
   * as a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomRow;

  @NonNull
  public final ItemMultiviewTileBinding tileFour;

  @NonNull
  public final ItemMultiviewTileBinding tileOne;

  @NonNull
  public final ItemMultiviewTileBinding tileThree;

  @NonNull
  public final ItemMultiviewTileBinding tileTwo;

  private ActivityMultiviewBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomRow, @NonNull ItemMultiviewTileBinding tileFour, @NonNull ItemMultiviewTileBinding tileOne, @NonNull ItemMultiviewTileBinding tileThree, @NonNull ItemMultiviewTileBinding tileTwo) {
    this.rootView = rootView;
    this.bottomRow = bottomRow;
    this.tileFour = tileFour;
    this.tileOne = tileOne;
    this.tileThree = tileThree;
    this.tileTwo = tileTwo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's XML layout_ attributes produce no LayoutParams until a
    // container adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here. Attaching is a separate step, so bind always
    // receives the layout root itself. Passing attachToParent as true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_multiview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMultiviewBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.bottomRow;
      LinearLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }

      id = R.id.tileFour;
      View tileFourView = ViewBindings.findChildViewById(rootView, id);
      if (tileFourView == null) {
        break missingId;
      }
      // The tile is bound at once, so a tile that lacks its player or title throws here, naming
      // that inner id, before the later tiles are looked up.
      ItemMultiviewTileBinding tileFour = ItemMultiviewTileBinding.bind(tileFourView);

      id = R.id.tileOne;
      View tileOneView = ViewBindings.findChildViewById(rootView, id);
      if (tileOneView == null) {
        break missingId;
      }
      ItemMultiviewTileBinding tileOne = ItemMultiviewTileBinding.bind(tileOneView);

      id = R.id.tileThree;
      View tileThreeView = ViewBindings.findChildViewById(rootView, id);
      if (tileThreeView == null) {
        break missingId;
      }
      ItemMultiviewTileBinding tileThree = ItemMultiviewTileBinding.bind(tileThreeView);

      id = R.id.tileTwo;
      View tileTwoView = ViewBindings.findChildViewById(rootView, id);
      if (tileTwoView == null) {
        break missingId;
      }
      ItemMultiviewTileBinding tileTwo = ItemMultiviewTileBinding.bind(tileTwoView);

      // The cast requires the bound view to be a LinearLayout. Any other root type throws
      // ClassCastException.
      return new ActivityMultiviewBinding((LinearLayout) rootView, bottomRow, tileFour, tileOne, tileThree, tileTwo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
