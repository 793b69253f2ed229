/*
 * Wraps PlayerActivity.reconnectCurrentStream as a bound zero-argument function value. Code that
 * takes a Function0 can trigger a reconnect without knowing the activity type, and the receiver
 * type is only checked when invoke runs.
 */
package com.example.tviptv.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callable bound to a receiver; invoking runs reconnectCurrentStream and throws
 * ClassCastException unless the receiver is a PlayerActivity.
 */
internal class PlayerActivityReconnectCurrentStreamReference(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    PlayerActivity::class.java,
    "reconnectCurrentStream",
    "reconnectCurrentStream()V",
    0
), Function0<Any?> {
    /**
     * Returns Unit, which satisfies the Function0<Any?> result type.
     */
    override fun invoke() {
        (this.receiver as PlayerActivity).reconnectCurrentStream()
    }
}
