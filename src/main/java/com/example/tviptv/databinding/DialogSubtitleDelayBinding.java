/*
 * Wraps the subtitle delay dialog's layout so its two buttons, the delay control, the value text
 * and the direction text are reached as typed fields. bind resolves all five ids before returning
 * and throws, naming the first one missing, rather than leaving any field null. The caller keeps
 * the binding and updates the text views through it.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds dialog_subtitle_delay: the focusable delay control between the earlier and later buttons.
 */
public final class DialogSubtitleDelayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDelayEarlier;

  @NonNull
  public final ImageButton btnDelayLater;

  /**
   * This LinearLayout is not the root. bind searches the root's descendants for it, so the root
   * view itself never matches this id.
   */
  @NonNull
  public final LinearLayout delayControl;

  @NonNull
  public final TextView tvDelayDirection;

  @NonNull
  public final TextView tvDelayValue;

  private DialogSubtitleDelayBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnDelayEarlier, @NonNull ImageButton btnDelayLater, @NonNull LinearLayout delayControl, @NonNull TextView tvDelayDirection, @NonNull TextView tvDelayValue) {
    this.rootView = rootView;
    this.btnDelayEarlier = btnDelayEarlier;
    this.btnDelayLater = btnDelayLater;
    this.delayControl = delayControl;
    this.tvDelayDirection = tvDelayDirection;
    this.tvDelayValue = tvDelayValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubtitleDelayBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attaching. The root's XML layout_ attributes then
    // produce no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubtitleDelayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_subtitle_delay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubtitleDelayBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Lookups run in field order. If btnDelayLater and tvDelayValue were both missing, the
    // exception would name btnDelayLater, and tvDelayValue would never be looked up.
    missingId: {
      id = R.id.btnDelayEarlier;
      ImageButton btnDelayEarlier = ViewBindings.findChildViewById(rootView, id);
      if (btnDelayEarlier == null) {
        break missingId;
      }

      id = R.id.btnDelayLater;
      ImageButton btnDelayLater = ViewBindings.findChildViewById(rootView, id);
      if (btnDelayLater == null) {
        break missingId;
      }

      id = R.id.delayControl;
      LinearLayout delayControl = ViewBindings.findChildViewById(rootView, id);
      if (delayControl == null) {
        break missingId;
      }

      id = R.id.tvDelayDirection;
      TextView tvDelayDirection = ViewBindings.findChildViewById(rootView, id);
      if (tvDelayDirection == null) {
        break missingId;
      }

      id = R.id.tvDelayValue;
      TextView tvDelayValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDelayValue == null) {
        break missingId;
      }

      // The rootView cast assumes the layout's root is a LinearLayout, which matches the return
      // type of getRoot.
      return new DialogSubtitleDelayBinding((LinearLayout) rootView, btnDelayEarlier, btnDelayLater, delayControl, tvDelayDirection, tvDelayValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
