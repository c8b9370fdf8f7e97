/*
 * Adds showing to a full-screen wrapper: a loaded agent is shown once, then the state drops to 0,
 * so the next show fails until another load succeeds.
 */
package com.velvovik.internal.content

import ads.AdCallback
import ads.AdType
import android.app.Activity
import com.velvovik.internal.impl.MediationManagerImpl

class FullScreenContentWrapper(manager: MediationManagerImpl, type: AdType) : BaseContentWrapper(manager, type) {

    var callback: AdCallback? = null

    fun show(activity: Activity) {
        val loaded = agent
        if (loadState != 4 || loaded == null) {
            callback?.onShowFailed("$type is not ready")
            return
        }
        loaded.showAd(activity)
        callback?.onShown()
        loadState = 0
    }
}
