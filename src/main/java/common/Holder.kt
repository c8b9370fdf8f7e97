package common

import ads.AdCallback
import ads.AdType
import ads.MediationManager
import android.app.Activity
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.MediationAdapter

/**
 * A box. As a manager it is a placeholder named by value whose calls do nothing; as a node of a
 * ListenerQueue it holds an InitListener in value and the following node in next.
 */
class Holder(val value: Any?) : MediationManager {

    var next: Holder? = null

    override fun loadInterstitial() {}

    override fun loadRewardedAd() {}

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {}

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {}

    override fun setEnabled(type: AdType, enabled: Boolean) {}

    override fun enableAppReturnAds(callback: AdCallback) {}

    override fun disableAppReturnAds() {}

    override fun skipNextAppReturnAds() {}

    companion object {
        fun findAdapter(name: String): MediationAdapter {
            return SdkServices.adapters.value[name] ?: throw IllegalStateException("Adapter [$name] not found")
        }
    }
}
