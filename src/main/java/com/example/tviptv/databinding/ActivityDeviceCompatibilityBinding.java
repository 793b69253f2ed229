/*
 * Turns the activity_device_compatibility layout into one object holding typed references to its
 * root LinearLayout and 22 views below it. Callers either inflate, which builds the view tree from
 * the layout and hands it to bind, or call bind directly on a tree they already have. bind looks
 * up each view by its resource ID in a fixed order and calls the private constructor only when all
 * of them are found, so every public field is set and non-null once an instance exists. One absent
 * view stops the lookup and raises a NullPointerException naming that view's ID; no partial
 * binding is ever returned.
 */
package com.example.tviptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.tviptv.R;

/**
 * Every field is final and assigned once in the constructor, so the references a caller reads from
 * an instance never change after bind returns.
 */
public final class ActivityDeviceCompatibilityBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; typed as LinearLayout because bind casts the
   * root to that type before construction.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The public fields need no null checks: bind refuses to construct the object unless the lookup
   * for each of them returned a view.
   */
  @NonNull
  public final Button btnDeviceBack;

  @NonNull
  public final Button btnIdentityAutoFind;

  @NonNull
  public final Button btnIdentityReset;

  @NonNull
  public final Button btnIdentitySave;

  @NonNull
  public final Button btnIdentityTest;

  @NonNull
  public final CheckBox cbIdentityRedirects;

  /**
   * This ScrollView is one of the views found beneath the root, not the root itself; the root is
   * the LinearLayout held in rootView.
   */
  @NonNull
  public final ScrollView deviceCompatibilityScroll;

  @NonNull
  public final EditText etIdentityAccept;

  @NonNull
  public final EditText etIdentityAllowedHosts;

  @NonNull
  public final EditText etIdentityCustomHeaders;

  @NonNull
  public final EditText etIdentityLanguage;

  @NonNull
  public final EditText etIdentityOrigin;

  @NonNull
  public final EditText etIdentityReferer;

  @NonNull
  public final EditText etIdentityUserAgent;

  @NonNull
  public final Spinner spIdentityCategory;

  @NonNull
  public final Spinner spIdentityEncoding;

  @NonNull
  public final Spinner spIdentityHttp;

  @NonNull
  public final Spinner spIdentityPreset;

  @NonNull
  public final Spinner spIdentityTls;

  @NonNull
  public final TextView tvIdentityTestStatus;

  @NonNull
  public final TextView tvPresetCount;

  @NonNull
  public final TextView tvProviderHost;

  /**
   * Private, so bind is the only way to get an instance, and that is what guarantees the non-null
   * fields; each parameter is stored in the field of the same name.
   */
  private ActivityDeviceCompatibilityBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnDeviceBack, @NonNull Button btnIdentityAutoFind,
      @NonNull Button btnIdentityReset, @NonNull Button btnIdentitySave,
      @NonNull Button btnIdentityTest, @NonNull CheckBox cbIdentityRedirects,
      @NonNull ScrollView deviceCompatibilityScroll, @NonNull EditText etIdentityAccept,
      @NonNull EditText etIdentityAllowedHosts, @NonNull EditText etIdentityCustomHeaders,
      @NonNull EditText etIdentityLanguage, @NonNull EditText etIdentityOrigin,
      @NonNull EditText etIdentityReferer, @NonNull EditText etIdentityUserAgent,
      @NonNull Spinner spIdentityCategory, @NonNull Spinner spIdentityEncoding,
      @NonNull Spinner spIdentityHttp, @NonNull Spinner spIdentityPreset,
      @NonNull Spinner spIdentityTls, @NonNull TextView tvIdentityTestStatus,
      @NonNull TextView tvPresetCount, @NonNull TextView tvProviderHost) {
    this.rootView = rootView;
    this.btnDeviceBack = btnDeviceBack;
    this.btnIdentityAutoFind = btnIdentityAutoFind;
    this.btnIdentityReset = btnIdentityReset;
    this.btnIdentitySave = btnIdentitySave;
    this.btnIdentityTest = btnIdentityTest;
    this.cbIdentityRedirects = cbIdentityRedirects;
    this.deviceCompatibilityScroll = deviceCompatibilityScroll;
    this.etIdentityAccept = etIdentityAccept;
    this.etIdentityAllowedHosts = etIdentityAllowedHosts;
    this.etIdentityCustomHeaders = etIdentityCustomHeaders;
    this.etIdentityLanguage = etIdentityLanguage;
    this.etIdentityOrigin = etIdentityOrigin;
    this.etIdentityReferer = etIdentityReferer;
    this.etIdentityUserAgent = etIdentityUserAgent;
    this.spIdentityCategory = spIdentityCategory;
    this.spIdentityEncoding = spIdentityEncoding;
    this.spIdentityHttp = spIdentityHttp;
    this.spIdentityPreset = spIdentityPreset;
    this.spIdentityTls = spIdentityTls;
    this.tvIdentityTestStatus = tvIdentityTestStatus;
    this.tvPresetCount = tvPresetCount;
    this.tvProviderHost = tvProviderHost;
  }

  /**
   * Returns the very view that was passed to bind, cast to LinearLayout; it is the top of the tree
   * that all the other fields live in.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent, so the inflated root gets no layout parameters from a parent and is
   * not attached anywhere.
   */
  @NonNull
  public static ActivityDeviceCompatibilityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceCompatibilityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the root's layout parameters can be built from it, but attachToRoot is
    // always false here; attaching is done by the explicit addView below, so root is always the
    // layout's own root view rather than the parent.
    View root = inflater.inflate(R.layout.activity_device_compatibility, parent, false);
    // attachToParent true requires a non-null parent; with parent null the addView call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does all the lookups; the binding's getRoot is the same view that was just inflated.
    return bind(root);
  }

  /**
   * Accepts any non-null view tree whose root is a LinearLayout and which holds views carrying all
   * 22 IDs below that root.
   */
  @NonNull
  public static ActivityDeviceCompatibilityBinding bind(@NonNull View rootView) {
    // Look up each required view; the first missing one is reported by its ID.
    int id;
    // Each failed lookup breaks out to the code after this block with id still holding the ID just
    // tried, which is why id is assigned before every findChildViewById call; swapping those two
    // lines would report the previously checked view instead.
    missingId: {
      id = R.id.btnDeviceBack;
      // findChildViewById searches the views beneath rootView and returns null when none carries
      // this ID; a view found with this ID but of another class fails at the assignment with a
      // ClassCastException rather than being reported as missing.
      Button btnDeviceBack = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceBack == null) {
        break missingId;
      }

      id = R.id.btnIdentityAutoFind;
      Button btnIdentityAutoFind = ViewBindings.findChildViewById(rootView, id);
      if (btnIdentityAutoFind == null) {
        break missingId;
      }

      id = R.id.btnIdentityReset;
      Button btnIdentityReset = ViewBindings.findChildViewById(rootView, id);
      if (btnIdentityReset == null) {
        break missingId;
      }

      id = R.id.btnIdentitySave;
      Button btnIdentitySave = ViewBindings.findChildViewById(rootView, id);
      if (btnIdentitySave == null) {
        break missingId;
      }

      id = R.id.btnIdentityTest;
      Button btnIdentityTest = ViewBindings.findChildViewById(rootView, id);
      if (btnIdentityTest == null) {
        break missingId;
      }

      id = R.id.cbIdentityRedirects;
      CheckBox cbIdentityRedirects = ViewBindings.findChildViewById(rootView, id);
      if (cbIdentityRedirects == null) {
        break missingId;
      }

      id = R.id.deviceCompatibilityScroll;
      ScrollView deviceCompatibilityScroll = ViewBindings.findChildViewById(rootView, id);
      if (deviceCompatibilityScroll == null) {
        break missingId;
      }

      id = R.id.etIdentityAccept;
      EditText etIdentityAccept = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityAccept == null) {
        break missingId;
      }

      id = R.id.etIdentityAllowedHosts;
      EditText etIdentityAllowedHosts = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityAllowedHosts == null) {
        break missingId;
      }

      id = R.id.etIdentityCustomHeaders;
      EditText etIdentityCustomHeaders = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityCustomHeaders == null) {
        break missingId;
      }

      id = R.id.etIdentityLanguage;
      EditText etIdentityLanguage = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityLanguage == null) {
        break missingId;
      }

      id = R.id.etIdentityOrigin;
      EditText etIdentityOrigin = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityOrigin == null) {
        break missingId;
      }

      id = R.id.etIdentityReferer;
      EditText etIdentityReferer = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityReferer == null) {
        break missingId;
      }

      id = R.id.etIdentityUserAgent;
      EditText etIdentityUserAgent = ViewBindings.findChildViewById(rootView, id);
      if (etIdentityUserAgent == null) {
        break missingId;
      }

      id = R.id.spIdentityCategory;
      Spinner spIdentityCategory = ViewBindings.findChildViewById(rootView, id);
      if (spIdentityCategory == null) {
        break missingId;
      }

      id = R.id.spIdentityEncoding;
      Spinner spIdentityEncoding = ViewBindings.findChildViewById(rootView, id);
      if (spIdentityEncoding == null) {
        break missingId;
      }

      id = R.id.spIdentityHttp;
      Spinner spIdentityHttp = ViewBindings.findChildViewById(rootView, id);
      if (spIdentityHttp == null) {
        break missingId;
      }

      id = R.id.spIdentityPreset;
      Spinner spIdentityPreset = ViewBindings.findChildViewById(rootView, id);
      if (spIdentityPreset == null) {
        break missingId;
      }

      id = R.id.spIdentityTls;
      Spinner spIdentityTls = ViewBindings.findChildViewById(rootView, id);
      if (spIdentityTls == null) {
        break missingId;
      }

      id = R.id.tvIdentityTestStatus;
      TextView tvIdentityTestStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvIdentityTestStatus == null) {
        break missingId;
      }

      id = R.id.tvPresetCount;
      TextView tvPresetCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPresetCount == null) {
        break missingId;
      }

      id = R.id.tvProviderHost;
      TextView tvProviderHost = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderHost == null) {
        break missingId;
      }

      // Reached only if all 22 lookups returned non-null; the cast still throws ClassCastException
      // if the tree's root is not a LinearLayout, even when every child was found.
      return new ActivityDeviceCompatibilityBinding((LinearLayout) rootView, btnDeviceBack,
          btnIdentityAutoFind, btnIdentityReset, btnIdentitySave, btnIdentityTest,
          cbIdentityRedirects, deviceCompatibilityScroll, etIdentityAccept, etIdentityAllowedHosts,
          etIdentityCustomHeaders, etIdentityLanguage, etIdentityOrigin, etIdentityReferer,
          etIdentityUserAgent, spIdentityCategory, spIdentityEncoding, spIdentityHttp,
          spIdentityPreset, spIdentityTls, tvIdentityTestStatus, tvPresetCount, tvProviderHost);
    }
    // Only reached through a break, so id names the first absent view; e.g. if every view but
    // tvProviderHost is found, id is R.id.tvProviderHost and getResourceName yields a name of the
    // form package:id/tvProviderHost.
    String missingId = rootView.getResources().getResourceName(id);
    // When several views are absent, the lookup order decides which one is named: with both
    // btnIdentityTest and tvProviderHost missing, btnIdentityTest is reported because it is
    // checked fifth.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
