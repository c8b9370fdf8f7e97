/*
 * Robolectric checks of a manager from loading to showing: the walk over networks, one show per
 * load, enabling types, return-to-app ads and agent actions. manager() builds id "app" in demo
 * mode and passes its network list as test mediation data. Public calls only post tasks, so each
 * batch of calls is followed by settle before anything is asserted.
 */
package com.velvovik

import ads.AdCallback
import ads.AdType
import android.app.Activity
import android.content.Context
import com.velvovik.adapters.YandexAdapter
import com.velvovik.internal.bidding.InternalUtils
import com.velvovik.internal.impl.ManagerTask
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class AdsTest : SdkTest() {

    private val events = ArrayList<String>()

    /**
     * Records each outcome in order, so tests can check both the results and their sequence.
     */
    private val callback = object : AdCallback {
        override fun onShown() {
            events.add("shown")
        }

        override fun onShowFailed(message: String) {
            events.add("failed")
        }
    }

    /** A network whose agents throw when asked for an ad. */
    private class FailingAdapter : MediationAdapter() {
        override fun initMainFromSecondProcess(context: Context) {}

        override fun createAgent(type: AdType) = object : MediationAgent() {
            override fun requestMainThread() = throw IllegalStateException("no fill")

            override fun showAd(activity: Activity) {}
        }
    }

    /**
     * networks is the inside of a JSON array: "Yandex" in quotes gives {"networks":["Yandex"]}.
     * types is the enabled mask, and 7 enables all three types.
     */
    private fun manager(networks: String, types: Int = 7): MediationManagerImpl {
        val manager = build("app") {
            isDemo = true
            flags = types
            extras["testMediationData"] = """{"networks":[$networks]}"""
        }
        settle()
        return manager as MediationManagerImpl
    }

    @Test
    fun loadingWalksTheNetworksUntilOneLoads() {
        // "Other" has no adapter and is skipped, and the AdMob agent throws "no fill", so the walk
        // has to move on to Yandex.
        adapters["AdMob"] = FailingAdapter()
        val manager = manager(""""Other","AdMob","Yandex"""")
        manager.loadInterstitial()
        manager.loadRewardedAd()
        settle()
        val agent = manager.interstitialManager.agent
        assertTrue(agent is YandexAdapter.Agent)
        assertEquals(4, manager.interstitialManager.loadState)
        assertEquals(4, manager.rewardedManager.loadState)
        // The interstitial is already loaded (4), so load returns early and the same agent stays.
        manager.loadInterstitial()
        settle()
        assertSame(agent, manager.interstitialManager.agent)
        // Setting the failed state and leaving only the failing network shows that the walk ends
        // in state 3 when every network fails.
        manager.interstitialManager.loadState = 3
        manager.config!!.networks = arrayOf("AdMob")
        manager.loadInterstitial()
        settle()
        assertEquals(3, manager.interstitialManager.loadState)
    }

    @Test
    fun showingUsesTheLoadedAgentOnce() {
        val manager = manager(""""Yandex"""")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager.loadInterstitial()
        settle()
        // The first show uses the loaded agent and resets the state to 0, so the second one fails.
        // Rewarded was never loaded, so it fails as well.
        manager.showInterstitial(activity, callback)
        manager.showInterstitial(activity, callback)
        manager.showRewardedAd(activity, callback)
        settle()
        assertSame(activity, (manager.interstitialManager.agent as YandexAdapter.Agent).shownIn)
        assertEquals(listOf("shown", "failed", "failed"), events)
    }

    @Test
    fun switchingATypeSavesTheMaskAndLoadsIt() {
        val manager = manager(""""Yandex"""", 0)
        // With mask 0 the load is ignored, so the state stays at 0.
        manager.loadInterstitial()
        settle()
        assertEquals(0, manager.interstitialManager.loadState)
        manager.setEnabled(AdType.Interstitial, true)
        manager.setEnabled(AdType.Banner, true)
        settle()
        // Interstitial 2 plus banner 1 gives 3, which is also written to preferences.
        assertEquals(3, manager.enabledTypes)
        assertEquals(3, app.getSharedPreferences("velvovik", 0).getInt("enabledTypes", 0))
        assertEquals(4, manager.interstitialManager.loadState)
        assertEquals(4, manager.bannerManagers["banner"]!!.loadState)
        manager.setEnabled(AdType.Interstitial, false)
        settle()
        assertEquals(1, manager.enabledTypes)
        // Disabling clears the bit, turning 3 into 1, but the interstitial that is already loaded
        // stays at 4.
        assertEquals(4, manager.interstitialManager.loadState)
    }

    @Test
    fun returnToAppShowsTheInterstitialUnlessSkipped() {
        val manager = manager(""""Yandex"""")
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        manager.enableAppReturnAds(callback)
        manager.skipNextAppReturnAds()
        settle()
        // Stopping the only activity puts the app in the background, and restarting it brings it
        // back. The first return uses up the skip and the second shows the ad.
        repeat(2) {
            manager.loadInterstitial()
            settle()
            controller.pause().stop().restart().resume()
            settle()
        }
        assertEquals(listOf("shown"), events)
        assertSame(controller.get(), (manager.interstitialManager.agent as YandexAdapter.Agent).shownIn)
    }

    @Test
    fun returnToAppIsDisabledOnlyByItsOwnerOrWhenItIsGone() {
        val owner = manager(""""Yandex"""")
        owner.enableAppReturnAds(callback)
        val other = build("other") as MediationManagerImpl
        // Another manager's disable leaves the owner's ad in place.
        other.disableAppReturnAds()
        settle()
        val ad = SdkServices.returnToAppAd!!
        owner.disableAppReturnAds()
        settle()
        assertNull(SdkServices.returnToAppAd)
        SdkServices.returnToAppAd = ad
        // Once the owner reference is cleared, any manager can disable the ad.
        ad.managerRef.reference.clear()
        other.disableAppReturnAds()
        settle()
        assertNull(SdkServices.returnToAppAd)
    }

    @Test
    fun agentTasksAskTheNetworkTakePayloadsAndWarn() {
        val manager = manager(""""Yandex"""")
        val agent = YandexAdapter.Agent()
        agent.wrapper = manager.interstitialManager
        // After action 0 runs on the Yandex agent, the wrapper ends up holding that agent as
        // loaded.
        ManagerTask(agent, 0).run()
        settle()
        assertSame(agent, manager.interstitialManager.agent)
        // Action 22 stores its value as the payload and returns true; without a value it returns
        // false.
        assertEquals(true, ManagerTask(agent, 22, "data").call())
        assertEquals("data", agent.payload)
        assertEquals(false, ManagerTask(agent, 22).call())
        // Action 4 without a wrapper is logged under the SDK tag rather than thrown.
        ManagerTask(agent, 4).run()
        assertTrue(ShadowLog.getLogsForTag(InternalUtils.TAG).any { it.msg.startsWith("Action 4 exception") })
    }
}
