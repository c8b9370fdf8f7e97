/*
 * Each attempt takes the adapter of the next configured network, creates an agent tied to this
 * wrapper and posts a ManagerTask to the main thread. The answer comes back as handleAgent, which
 * keeps the agent, or handleAgentError, which resumes the walk after the failed network because
 * nextNetwork already points past it.
 */
package com.velvovik.internal.content

import ads.AdType
import com.velvovik.internal.impl.ManagerTask
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.Tasks

/**
 * The ads of one type: load walks the config's networks in order until one loads.
 * loadState: 0 idle, 1 loading, 3 failed, 4 loaded.
 */
open class BaseContentWrapper(val manager: MediationManagerImpl, val type: AdType) {

    var loadState = 0

    var agent: MediationAgent? = null

    private var nextNetwork = 0

    fun load() {
        // Disabled types and already loaded ads are left alone. A load that is still in progress
        // starts again from the first network.
        if (manager.enabledTypes and type.toFlag() == 0 || loadState == 4) return
        loadState = 1
        nextNetwork = 0
        loadNext()
    }

    private fun loadNext() {
        val networks = manager.config?.networks ?: emptyArray()
        while (nextNetwork < networks.size) {
            // Names without an adapter, unknown or with a class that failed to load, are skipped.
            // For example, ["Other","AdMob"] goes straight to AdMob.
            val adapter = SdkServices.adapters.value[networks[nextNetwork++]] ?: continue
            val next = adapter.createAgent(type)
            next.wrapper = this
            Tasks.post(ManagerTask(next, 11))
            return
        }
        // Reached when no network is left, or at once when there is no config or its list of
        // networks is empty.
        loadState = 3
    }

    fun handleAgent(agent: MediationAgent) {
        this.agent = agent
        loadState = 4
    }

    fun handleAgentError(agent: MediationAgent, e: Throwable) {
        agent.warning("$type load failed: ${e.message}")
        loadNext()
    }

    fun onEnabled() {
        load()
    }
}
