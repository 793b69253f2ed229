/*
 * Binds the login screen layout to typed fields. inflate loads the activity_login layout and hands
 * the root to bind, which looks up seven required child views by id and builds a holder, or throws
 * if any of them is absent. Callers either inflate a fresh layout or bind a view that is already
 * inflated, and both paths end in bind, so the same checks apply. All view fields are final and
 * are set once, in the private constructor.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot. bind casts it to FrameLayout, so a layout
   * with a root of another type fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final Button btnSavedProviders;

  @NonNull
  public final CheckBox cbAllowInsecureHttp;

  @NonNull
  public final EditText etBaseUrl;

  @NonNull
  public final EditText etPass;

  @NonNull
  public final EditText etUser;

  @NonNull
  public final ScrollView loginScroll;

  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnSave,
      @NonNull Button btnSavedProviders, @NonNull CheckBox cbAllowInsecureHttp,
      @NonNull EditText etBaseUrl, @NonNull EditText etPass, @NonNull EditText etUser,
      @NonNull ScrollView loginScroll) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.btnSavedProviders = btnSavedProviders;
    this.cbAllowInsecureHttp = cbAllowInsecureHttp;
    this.etBaseUrl = etBaseUrl;
    this.etPass = etPass;
    this.etUser = etUser;
    this.loginScroll = loginScroll;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater uses parent only for layout params. The view is attached by
    // hand below when asked, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSavedProviders;
      Button btnSavedProviders = ViewBindings.findChildViewById(rootView, id);
      if (btnSavedProviders == null) {
        break missingId;
      }

      id = R.id.cbAllowInsecureHttp;
      CheckBox cbAllowInsecureHttp = ViewBindings.findChildViewById(rootView, id);
      if (cbAllowInsecureHttp == null) {
        break missingId;
      }

      id = R.id.etBaseUrl;
      EditText etBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (etBaseUrl == null) {
        break missingId;
      }

      id = R.id.etPass;
      EditText etPass = ViewBindings.findChildViewById(rootView, id);
      if (etPass == null) {
        break missingId;
      }

      id = R.id.etUser;
      EditText etUser = ViewBindings.findChildViewById(rootView, id);
      if (etUser == null) {
        break missingId;
      }

      id = R.id.loginScroll;
      ScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      // Reached only after all seven lookups have succeeded, so every field is non-null.
      return new ActivityLoginBinding((FrameLayout) rootView, btnSave, btnSavedProviders,
          cbAllowInsecureHttp, etBaseUrl, etPass, etUser, loginScroll);
    }
    // The numeric id is turned into its resource name, so a missing etPass gives a message ending
    // in that entry name rather than an integer. Only the first missing view in lookup order is
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
