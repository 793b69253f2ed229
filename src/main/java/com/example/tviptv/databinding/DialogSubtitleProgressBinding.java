/*
 * Binds the subtitle progress dialog to one typed field, its message TextView, so callers can set
 * the message text without a lookup. bind requires only that id. Anything else in the layout is
 * reached through getRoot.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds dialog_subtitle_progress; the spinner beside the message has no id.
 */
public final class DialogSubtitleProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvSubtitleProgressMessage;

  /**
   * Private, so instances come only from bind after its single lookup has succeeded.
   */
  private DialogSubtitleProgressBinding(@NonNull LinearLayout rootView, @NonNull TextView tvSubtitleProgressMessage) {
    this.rootView = rootView;
    this.tvSubtitleProgressMessage = tvSubtitleProgressMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubtitleProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubtitleProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_subtitle_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubtitleProgressBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // With one required view there is one way out: the block breaks only when
    // tvSubtitleProgressMessage is absent. That is therefore the only id the exception can name.
    missingId: {
      id = R.id.tvSubtitleProgressMessage;
      TextView tvSubtitleProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitleProgressMessage == null) {
        break missingId;
      }

      return new DialogSubtitleProgressBinding((LinearLayout) rootView, tvSubtitleProgressMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
