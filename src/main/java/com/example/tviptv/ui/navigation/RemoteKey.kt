/*
 * Each function maps one raw key code to a yes or no answer, so key handlers can test a button
 * group without listing the codes themselves.
 */
package com.example.tviptv.ui.navigation

import android.view.KeyEvent

/**
 * Remote-control key groups. Remotes and game pads send different codes for the same button.
 */
object RemoteKey {

    fun isBack(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_ESCAPE,
        KeyEvent.KEYCODE_BUTTON_B -> true
        else -> false
    }

    /**
     * Game-pad A and SELECT confirm as well, alongside the D-pad centre and both Enter keys.
     */
    fun isConfirm(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_BUTTON_SELECT -> true
        else -> false
    }

    /**
     * Only the D-pad code counts for left and for right.
     */
    fun isLeft(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_LEFT

    fun isRight(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
}
