/*
 * Ties one manager id to its config, its interstitial, rewarded and banner wrappers and its queue
 * of init listeners. Construction registers the manager by weak reference in SdkServices.managers
 * and starts action 1 on the background executor. The public calls only post numbered ManagerTask
 * actions to the main thread, so they return before any work is done.
 */
package com.velvovik.internal.impl

import ads.AdCallback
import ads.AdType
import ads.LastPageAdContent
import ads.MediationManager
import android.app.Activity
import com.velvovik.internal.ConfigRequest
import com.velvovik.internal.MediationConfig
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.mediation.BannerManager
import com.velvovik.internal.services.SdkServices
import com.velvovik.sdk.base.Tasks
import common.ListenerQueue
import listeners.InitConfig
import java.lang.ref.WeakReference
import java.util.concurrent.FutureTask

/** A working manager: registered under its id, initialized by ManagerTask action 1. */
class MediationManagerImpl(builder: ManagerBuilderImpl) : MediationManager {

    val managerId = builder.managerId

    @Volatile
    var isInitialized = false

    @Volatile
    private var initConfig: InitConfig? = null

    val initListeners = ListenerQueue()

    val interstitialManager = FullScreenContentWrapper(this, AdType.Interstitial)

    val rewardedManager = FullScreenContentWrapper(this, AdType.Rewarded)

    val bannerManagers = hashMapOf("banner" to BannerManager(this))

    /**
     * Bits come from AdType.toFlag: 7 enables banner, interstitial and rewarded, while 3 enables
     * only banner and interstitial.
     */
    var enabledTypes = builder.flags

    @Volatile
    var config: MediationConfig? = null

    var lastPageAd: LastPageAdContent? = null

    init {
        builder.initListener?.let { initListeners.add(it) }
        SdkServices.managers[managerId] = WeakReference(this)
        Tasks.execute(ManagerTask(this, 1, builder))
    }

    /**
     * Throws until applyConfig has run at least once.
     */
    fun getInitConfig(): InitConfig = initConfig!!

    /** Ends an initialization: only "Connection failed" leaves the manager uninitialized. */
    fun applyConfig(config: MediationConfig?, error: String?) {
        // A null config keeps the current one, which is what the 404 and connection-failure paths
        // pass back anyway.
        if (config != null) {
            this.config = config
        }
        initConfig = InitConfig(error, this)
        if (error != "Connection failed") {
            isInitialized = true
        }
        // Action 15 runs later on the main thread, after config and initConfig have been set.
        Tasks.post(FutureTask(ManagerTask(this, 15)))
    }

    /** Asks the config server again while the manager is not initialized. */
    fun refresh() {
        // The request below does blocking network I/O on the calling thread, which Android does
        // not allow on the main thread.
        if (isInitialized) return
        val context = SdkServices.getAppContext()
        val request = ConfigRequest(context, this)
        request.prepare(context, enabledTypes, managerId)
        request.run()
    }

    override fun loadInterstitial() {
        Tasks.post(ManagerTask(this, 2))
    }

    override fun loadRewardedAd() {
        Tasks.post(ManagerTask(this, 3))
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        show(interstitialManager, activity, callback)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        show(rewardedManager, activity, callback)
    }

    private fun show(wrapper: FullScreenContentWrapper, activity: Activity, callback: AdCallback?) {
        // The callback is stored at once, before the posted show runs, so it replaces the callback
        // of any earlier show that is still queued.
        wrapper.callback = callback
        Tasks.post(ManagerTask(this, 4, wrapper, activity, 0))
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        Tasks.post(ManagerTask(this, 7, type, enabled, 0))
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        Tasks.post(ManagerTask(this, 16, callback))
    }

    override fun disableAppReturnAds() {
        Tasks.post(ManagerTask(this, 17))
    }

    override fun skipNextAppReturnAds() {
        Tasks.post(ManagerTask(this, 18))
    }
}
