/*
 * Gives typed access to the first screen's root FrameLayout and its three required buttons, so an
 * activity can set click handlers right after inflating. inflate creates the view tree and hands
 * it to bind. bind either returns a complete binding or throws, so a partly bound result never
 * exists.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Binds activity_provider_login_choice: the three buttons of the first screen (Xtream login,
 * Stalker portal, saved providers).
 */
public final class ActivityProviderLoginChoiceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnSavedProviders;

  @NonNull
  public final Button btnStalkerLogin;

  @NonNull
  public final Button btnXtreamLogin;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ActivityProviderLoginChoiceBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnSavedProviders, @NonNull Button btnStalkerLogin,
      @NonNull Button btnXtreamLogin) {
    this.rootView = rootView;
    this.btnSavedProviders = btnSavedProviders;
    this.btnStalkerLogin = btnStalkerLogin;
    this.btnXtreamLogin = btnXtreamLogin;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProviderLoginChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProviderLoginChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent requires a non-null parent, since the view is then added with
    // parent.addView.
    View root = inflater.inflate(R.layout.activity_provider_login_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProviderLoginChoiceBinding bind(@NonNull View rootView) {
    // Holds the id under test. When a lookup fails, the labelled block is left with this id still
    // set, and the code after the block turns it into the error message. The order is
    // btnSavedProviders, btnStalkerLogin, btnXtreamLogin, so with the last two missing the message
    // names btnStalkerLogin.
    int id;
    missingId: {
      id = R.id.btnSavedProviders;
      Button btnSavedProviders = ViewBindings.findChildViewById(rootView, id);
      if (btnSavedProviders == null) {
        break missingId;
      }

      id = R.id.btnStalkerLogin;
      Button btnStalkerLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnStalkerLogin == null) {
        break missingId;
      }

      id = R.id.btnXtreamLogin;
      Button btnXtreamLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnXtreamLogin == null) {
        break missingId;
      }

      return new ActivityProviderLoginChoiceBinding((FrameLayout) rootView, btnSavedProviders,
          btnStalkerLogin, btnXtreamLogin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
