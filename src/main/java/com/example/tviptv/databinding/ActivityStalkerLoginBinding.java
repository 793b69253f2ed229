/*
 * Binds the portal login layout to typed fields: a FrameLayout root with two buttons, an
 * insecure-HTTP checkbox, and text fields for a MAC address and a portal URL. Both inflate
 * overloads end in bind, which looks up five required children by id in a fixed order. It then
 * either builds the holder or throws, naming the first view that is missing. The fields are final
 * and are set only by the private constructor.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

public final class ActivityStalkerLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnSavedProviders;

  @NonNull
  public final CheckBox cbAllowInsecureHttp;

  @NonNull
  public final EditText etMacAddress;

  @NonNull
  public final EditText etPortalUrl;

  private ActivityStalkerLoginBinding(@NonNull FrameLayout rootView, @NonNull Button btnSave,
      @NonNull Button btnSavedProviders, @NonNull CheckBox cbAllowInsecureHttp,
      @NonNull EditText etMacAddress, @NonNull EditText etPortalUrl) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.btnSavedProviders = btnSavedProviders;
    this.cbAllowInsecureHttp = cbAllowInsecureHttp;
    this.etMacAddress = etMacAddress;
    this.etPortalUrl = etPortalUrl;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStalkerLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStalkerLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind sees the layout's own root. When attachToParent is
    // true, the parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_stalker_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStalkerLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      // Both buttons are looked up as plain Button, so any Button subclass declared under this id
      // also matches.
      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.etMacAddress;
      EditText etMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (etMacAddress == null) {
        break missingId;
      }

      id = R.id.etPortalUrl;
      EditText etPortalUrl = ViewBindings.findChildViewById(rootView, id);
      if (etPortalUrl == null) {
        break missingId;
      }

      // Every lookup returned non-null to reach here. The root cast fails with ClassCastException
      // if the layout root is not a FrameLayout.
      return new ActivityStalkerLoginBinding((FrameLayout) rootView, btnSave, btnSavedProviders,
          cbAllowInsecureHttp, etMacAddress, etPortalUrl);
    }
    // getResourceName turns the failed id into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
