/*
 * The calls an app makes on a manager: loading and showing full-screen ads, switching ad types,
 * and ads shown when the user returns to the app.
 */
package ads

import android.app.Activity

interface MediationManager {

    fun loadInterstitial()

    fun loadRewardedAd()

    fun showInterstitial(activity: Activity, callback: AdCallback?)

    fun showRewardedAd(activity: Activity, callback: AdCallback?)

    fun setEnabled(type: AdType, enabled: Boolean)

    fun enableAppReturnAds(callback: AdCallback)

    fun disableAppReturnAds()

    fun skipNextAppReturnAds()
}
