/*
 * Passes a network's results to the wrapper that asked for the ad. A load is posted to the main
 * thread as ManagerTask action 4, and a failure as action 12 with the message wrapped in an
 * Exception. Both tasks carry this agent's wrapper.
 */
package com.velvovik.mediation

import android.app.Activity
import android.util.Log
import com.velvovik.internal.bidding.InternalUtils
import com.velvovik.internal.content.BaseContentWrapper
import com.velvovik.internal.impl.ManagerTask
import com.velvovik.sdk.base.Tasks

/**
 * One ad of one network. requestMainThread asks the network for an ad, which answers with
 * onAdLoaded or onAdFailed.
 */
abstract class MediationAgent {

    /**
     * Must be set before a load, since both result tasks pass it on.
     */
    var wrapper: BaseContentWrapper? = null

    var payload: Any? = null

    abstract fun requestMainThread()

    abstract fun showAd(activity: Activity)

    fun loadMainThread() {
        requestMainThread()
    }

    fun onAdLoaded() {
        Tasks.post(ManagerTask(this, 4, wrapper))
    }

    fun onAdFailed(code: Int, delay: Int, message: String) {
        Tasks.post(ManagerTask(this, 12, wrapper, Exception(message), 1))
    }

    fun warning(message: String) {
        Log.w(InternalUtils.TAG, message)
    }

    fun applyPayload(data: Any) {
        payload = data
    }
}
