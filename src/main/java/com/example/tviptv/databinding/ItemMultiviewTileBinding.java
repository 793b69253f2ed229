/*
 * Binds one Multiview tile. It is used on its own and through ActivityMultiviewBinding, which
 * calls bind on each included tile view. Only the player and the title are bound, and the tile
 * frame itself is returned by getRoot. A tile view that lacks either child makes bind throw, and
 * that also stops the binding of the whole Multiview screen.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds item_multiview_tile, one Multiview tile: a focusable frame holding a player and its title.
 */
public final class ItemMultiviewTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A media3 PlayerView. The view under multiviewPlayer must be that class or a subclass of it, or
   * the typed lookup in bind throws ClassCastException.
   */
  @NonNull
  public final PlayerView multiviewPlayer;

  @NonNull
  public final TextView multiviewTitle;

  private ItemMultiviewTileBinding(@NonNull FrameLayout rootView, @NonNull PlayerView multiviewPlayer, @NonNull TextView multiviewTitle) {
    this.rootView = rootView;
    this.multiviewPlayer = multiviewPlayer;
    this.multiviewTitle = multiviewTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMultiviewTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMultiviewTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_multiview_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMultiviewTileBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.multiviewPlayer;
      PlayerView multiviewPlayer = ViewBindings.findChildViewById(rootView, id);
      if (multiviewPlayer == null) {
        break missingId;
      }

      id = R.id.multiviewTitle;
      TextView multiviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (multiviewTitle == null) {
        break missingId;
      }

      // The cast needs the tile root to be a FrameLayout. ActivityMultiviewBinding passes each
      // included view here, so every include must resolve to this frame.
      return new ItemMultiviewTileBinding((FrameLayout) rootView, multiviewPlayer, multiviewTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
