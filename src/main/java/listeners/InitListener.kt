package listeners

import ads.MediationManager

fun interface InitListener {

    fun onInitialized(config: InitConfig)
}

/** error is null when the initialization succeeded. */
class InitConfig(val error: String?, val manager: MediationManager)
