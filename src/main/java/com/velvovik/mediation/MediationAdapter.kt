package com.velvovik.mediation

import ads.AdType
import android.content.Context

/** One ad network. Adapters are found by class name, see SdkServices.adapters. */
abstract class MediationAdapter {

    abstract fun initMainFromSecondProcess(context: Context)

    abstract fun createAgent(type: AdType): MediationAgent
}
