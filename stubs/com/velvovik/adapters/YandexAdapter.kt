// Stand-in ad network: its agents load at once by answering onAdLoaded(), and show by recording
// the activity. initMainFromSecondProcess records the context it ran with.
package com.velvovik.adapters

import ads.AdType
import android.app.Activity
import android.content.Context
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent

class YandexAdapter : MediationAdapter() {

    var initializedWith: Context? = null

    override fun initMainFromSecondProcess(context: Context) {
        initializedWith = context
    }

    override fun createAgent(type: AdType): MediationAgent = Agent()

    class Agent : MediationAgent() {

        var shownIn: Activity? = null

        override fun requestMainThread() = onAdLoaded()

        override fun showAd(activity: Activity) {
            shownIn = activity
        }
    }
}
