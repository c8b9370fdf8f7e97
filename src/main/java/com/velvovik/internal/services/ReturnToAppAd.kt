/*
 * Registers for activity lifecycle callbacks when it is created and tracks the started activities
 * to tell foreground from background. On the first start after a full trip to the background, it
 * takes one of three paths. If it is no longer the current SdkServices instance, it unregisters
 * itself. If a skip is pending, it uses that up. Otherwise it asks its manager to show an
 * interstitial in the starting activity.
 */
package com.velvovik.internal.services

import ads.AdCallback
import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.velvovik.internal.impl.MediationManagerImpl
import refs.WeakRefHolder
import java.lang.ref.WeakReference

/**
 * Shows the owner's interstitial when the app comes back to the foreground, while this is still
 * SdkServices.returnToAppAd. The app is in the background once a stop leaves no activity that
 * was seen starting still started.
 */
class ReturnToAppAd(manager: MediationManagerImpl, private val callback: AdCallback) :
    Application.ActivityLifecycleCallbacks {

    /**
     * Weak, so this listener does not keep a discarded manager alive; once the reference is
     * cleared, returns do nothing.
     */
    val managerRef = WeakRefHolder(WeakReference(manager))

    var skipNext = false

    private val started = HashSet<Activity>()

    /**
     * Starts false, so no start shows anything until a stop has emptied the set.
     */
    private var inBackground = false

    private val application = SdkServices.getAppContext() as Application

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        started.add(activity)
        if (!inBackground) return
        inBackground = false
        if (SdkServices.returnToAppAd !== this) {
            // A replaced instance removes itself only here, at its first return to the foreground
            // after being replaced.
            application.unregisterActivityLifecycleCallbacks(this)
            return
        }
        if (skipNext) {
            skipNext = false
            return
        }
        val owner = managerRef.reference.get() as MediationManagerImpl? ?: return
        owner.showInterstitial(activity, callback)
    }

    override fun onActivityStopped(activity: Activity) {
        started.remove(activity)
        if (started.isEmpty()) {
            inBackground = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
