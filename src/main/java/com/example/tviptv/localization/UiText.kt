/*
 * String-resource helpers for plain functions, contexts and fragments, all resolving through the
 * one top-level function.
 */
package com.example.tviptv.localization

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * Resolves a string resource through [context], so the per-app language set by
 * [AppLanguageManager] applies.
 */
fun uiText(context: Context, @StringRes resId: Int, vararg args: Any?): String =
    if (args.isEmpty()) context.getString(resId) else context.getString(resId, *args)

/**
 * The extension would compile to the same JVM signature as the top-level function, so it gets
 * another JVM name.
 */
@JvmName("contextUiText")
fun Context.uiText(@StringRes resId: Int, vararg args: Any?): String = uiText(this, resId, *args)

/**
 * requireContext throws when the fragment is not attached.
 */
fun Fragment.uiText(@StringRes resId: Int, vararg args: Any?): String = uiText(requireContext(), resId, *args)
