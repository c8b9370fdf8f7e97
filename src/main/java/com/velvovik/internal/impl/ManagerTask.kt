/*
 * Carries one deferred SDK action as an action code plus an optional payload and extra, to be run
 * either as a Runnable or as a Callable. For a manager target, run dispatches through runAction.
 * That covers initialization (merging options, debug system properties, picking a demo, cached or
 * fresh remote configuration), interstitial and rewarded loads, showing content, toggling ad
 * types, and the shared return-to-app ad in SdkServices. call handles only code 15 for managers,
 * sending the init result to queued listeners. For an agent target, run maps codes 0, 4, 11 and 12
 * to agent calls and logs any exception as an agent warning, while call applies a payload for code
 * 22.
 */
package com.velvovik.internal.impl

import ads.AdCallback
import ads.AdType
import ads.LastPageAdContent
import android.app.Activity
import android.util.Log
import com.velvovik.internal.ConfigRequest
import com.velvovik.internal.MediationConfig
import com.velvovik.internal.bidding.InternalUtils
import com.velvovik.internal.content.BaseContentWrapper
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.services.ContextServiceImpl
import com.velvovik.internal.services.NetworkStateManager
import com.velvovik.internal.services.ReturnToAppAd
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.Tasks
import com.google.gson.Gson
import listeners.InitListener
import networks.NetworkList
import settings.SettingsHolder
import testsuite.TestSuiteLauncher
import java.util.concurrent.Callable

/**
 * targetKind 0 means target is a MediationManagerImpl and run goes through runAction. Any other
 * targetKind means target is a MediationAgent. The secondary constructors pick 0 or 1 from the
 * target type.
 */
class ManagerTask(
    val target: Any,
    val actionType: Byte,
    val payload: Any?,
    val extra: Any?,
    var targetKind: Int
): Runnable, Callable<Any> {

    constructor(manager: MediationManagerImpl, actionType: Byte, payload: Any? = null) : this(
        manager,
        actionType,
        payload,
        null,
        0
    )

    constructor(agent: MediationAgent, actionType: Byte, payload: Any? = null) : this(
        agent,
        actionType,
        payload,
        null,
        1
    )

    /**
     * Returns Unit for every manager task, whatever its code. For an agent task it returns true
     * only when code 22 comes with a non-null payload, and false otherwise.
     */
    override fun call(): Any {
        if (targetKind == 0) {
            if (actionType.toInt() == 15) {
                // Notify the pending initialization listeners
                val manager = target as MediationManagerImpl
                val config = manager.getInitConfig()
                val listeners = manager.initListeners
                // The next node is taken before each listener runs, and each listener's exception
                // is logged and swallowed, so one failing listener does not stop the rest.
                var node = listeners.head
                while (node != null) {
                    val next = node.next
                    try {
                        (node.value as InitListener).onInitialized(config)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    node = next
                }
                // The list is cleared only when the error is not "Connection failed", so after a
                // connection failure the same listeners stay queued.
                if (config.error != "Connection failed") {
                    listeners.head = null
                }
            }
            return Unit
        }
        if (actionType.toInt() == 22 && payload != null) {
            (target as MediationAgent).applyPayload(payload)
            return true
        }
        return false
    }

    override fun run() {
        when (targetKind) {
            0 -> runAction()
            else -> {
                val action = actionType.toInt()
                val agent = target as MediationAgent
                // Each branch returns on success, so reaching the warning below means the branch's
                // exception was captured as error.
                val error: Throwable = when (action) {
                    0 -> try {
                        agent.requestMainThread()
                        return
                    } catch (e: Throwable) {
                        e
                    }
                    4 -> try {
                        (payload as BaseContentWrapper).handleAgent(agent)
                        return
                    } catch (e: Throwable) {
                        e
                    }
                    11 -> try {
                        agent.loadMainThread()
                        return
                    } catch (e: Throwable) {
                        // A load failure is first reported to the agent as a failed ad carrying
                        // the exception text. Only if that report itself throws is the error
                        // logged as a warning.
                        try {
                            agent.onAdFailed(0, 360000, e.toString())
                            return
                        } catch (inner: Throwable) {
                            inner
                        }
                    }
                    else -> try {
                        // Codes other than 0, 4, 11 and 12 are accepted and do nothing.
                        if (action == 12) {
                            (payload as BaseContentWrapper).handleAgentError(agent, extra as Throwable)
                        }
                        return
                    } catch (e: Throwable) {
                        e
                    }
                }
                agent.warning("Action $action exception: $error")
            }
        }
    }

    private fun runAction() {
        when (actionType.toInt()) {
            1 -> {
                val manager = target as MediationManagerImpl
                val builder = payload as ManagerBuilderImpl
                // Builder extras are copied into the global SdkServices.extras map, overwriting
                // any value already stored under the same key.
                if (builder.extras.isNotEmpty()) {
                    for ((key, value) in builder.extras) {
                        SdkServices.extras[key] = value
                    }
                }
                // Consent options from the builder override only the matching non-null fields of
                // the settings already active. With no active settings, the builder's consent
                // settings are not applied here.
                val currentSettings = SdkServices.consentManager.activeSettings
                if (currentSettings != null) {
                    val settings = builder.consentSettings
                    if (settings != null) {
                        val listener = settings.listener
                        if (listener != null) {
                            currentSettings.listener = listener
                        }
                        val activity = settings.activity
                        if (activity != null) {
                            currentSettings.activity = activity
                        }
                        val text = settings.text
                        if (text != null) {
                            currentSettings.text = text
                        }
                    }
                }
                val service = builder.serviceContext
                if (service != null) {
                    SdkServices.contextService = service
                    // The application is applied once, under a lock on SdkServices, only when none
                    // is set yet and the service still holds a context reference.
                    if (SdkServices.application == null && (service as ContextServiceImpl).contextRef != null) {
                        try {
                            val application = service.getApplication()
                            synchronized(SdkServices) {
                                SdkServices.applyApplication(application)
                            }
                        } catch (e: Throwable) {
                            InternalUtils.logError(e, "Apply context failed: ", e)
                        }
                    }
                }
                val application = SdkServices.getAppContext()
                // The network state manager is rebuilt only while it has no context.
                if (SdkServices.networkState.getContext() == null) {
                    try {
                        SdkServices.networkState = NetworkStateManager(application, Tasks.scheduler)
                    } catch (e: Throwable) {
                        InternalUtils.logError(e, "NetworkStateManager: ", e)
                    }
                }
                // Bit 1 marks that this one-time setup has run, so later initializations in the
                // process skip the test-device and system-property checks. Example: starting from
                // 0, a demo builder ends at 3, and a listed test device ends at 1 or 6 = 7.
                val flags = SdkServices.flags
                if ((flags and 1) != 1) {
                    SdkServices.flags = flags or 1
                    if (builder.isDemo) {
                        SdkServices.flags = flags or 3
                    } else {
                        val deviceInfo = SdkServices.deviceInfo
                        val deviceId = deviceInfo.deviceId
                        if (deviceId != null) {
                            // The device ID is only compared with the configured test IDs; an
                            // unlisted device just logs the ID to add.
                            if (!SettingsHolder.settings.testDeviceIDs.contains(deviceId)) {
                                Log.i(
                                    "CAS.AI",
                                    "To get test ads on this device, set \nCAS.settings.testDeviceIDs = setOf(\"" +
                                            deviceInfo.deviceId + "\")"
                                )
                            } else {
                                Log.w("CAS.AI", "Test ads mode is activated because your device is listed for testing.")
                                SdkServices.flags = SdkServices.flags or 6
                            }
                        }
                    }
                    // When the debug property is "1", bit 8 and debug mode are set, and each
                    // property read here treats "." as unset. A whitelist disables every known
                    // network missing from its comma-separated list; without one, the filter lists
                    // the networks to disable directly. Example: whitelist "A,B" with networks A,
                    // B and C disables only C.
                    if (InternalUtils.getSystemProperty("debug.clever.ads.solutions.enabled") == "1") {
                        Log.w("CAS.AI", "Force debug mode by System property")
                        SdkServices.flags = SdkServices.flags or 8
                        SdkServices.debugMode = true
                        var whitelist = InternalUtils.getSystemProperty("debug.clever.ads.solutions.whitelist")
                        if (whitelist == ".") {
                            whitelist = null
                        }
                        val disabled: List<String>?
                        if (whitelist != null) {
                            val list = NetworkList.getAll().toMutableList()
                            list.removeAll(whitelist.split(','))
                            disabled = list
                        } else {
                            var filter = InternalUtils.getSystemProperty("debug.clever.ads.solutions.filter")
                            if (filter == ".") {
                                filter = null
                            }
                            disabled = filter?.split(',')
                        }
                        if (disabled != null) {
                            val adapters = SdkServices.adapters
                            for (name in disabled) {
                                Log.println(Log.WARN, "CAS.AI", "Adapter [$name] disabled by System property")
                                // Disabling stores a null entry under the network's name in the
                                // adapters map rather than removing the entry.
                                @Suppress("UNCHECKED_CAST")
                                (adapters.value as HashMap<String, Any?>)[name] = null
                            }
                        }
                        var testSuite = InternalUtils.getSystemProperty("debug.clever.ads.solutions.testsuit")
                        if (testSuite == ".") {
                            testSuite = null
                        }
                        if (testSuite != null) {
                            // The value "cas" posts a test suite launcher after 2000 ms, but only
                            // if it found an activity class. Any other value is passed on as the
                            // OpenTestSuit extra.
                            if (testSuite == "cas") {
                                val launcher = TestSuiteLauncher(manager)
                                if (launcher.activityClass != null) {
                                    Tasks.postDelayed(2000, launcher)
                                }
                            } else {
                                SdkServices.extras["OpenTestSuit"] = testSuite
                            }
                        }
                    }
                }
                val applicationContext = SdkServices.getAppContext().applicationContext
                val configKey = InternalUtils.getConfigKey(manager)
                // A cached configuration is preferred, and the local one is read only when there
                // is no cache.
                var cached = InternalUtils.readCachedConfig(applicationContext, configKey)
                if (cached == null) {
                    cached = InternalUtils.readLocalConfig(applicationContext, configKey)
                }
                // In demo mode a test config is parsed from the testMediationData extra or created
                // empty, and gets a placeholder app ID if it has none. It also gets descending
                // floors, for example 3 networks give 0.003, 0.002 and 0.001 for indexes 0, 1 and
                // 2.
                if (SdkServices.isDemoMode()) {
                    if (SdkServices.debugMode) {
                        Log.println(Log.DEBUG, "CAS.AI", "Initialization [DEMO] Ad configuration applied for Test only")
                    }
                    val testData = SdkServices.getExtra("testMediationData")
                    var testConfig: MediationConfig? = if (testData != null) {
                        Gson().fromJson(testData, MediationConfig::class.java)
                    } else {
                        null
                    }
                    if (testConfig == null) {
                        testConfig = MediationConfig()
                    }
                    if (testConfig.admobAppId == null) {
                        testConfig.admobAppId = "ca-app-pub-0000000000000000~0000000000"
                    }
                    val length = testConfig.networks.size
                    // The same array instance is shared by the banner, interstitial and rewarded
                    // floors.
                    val floors = FloatArray(length)
                    for (i in 0 until length) {
                        floors[i] = (testConfig.networks.size - i) / 1000.0f
                    }
                    testConfig.bannerFloors = floors
                    testConfig.interstitialFloors = floors
                    testConfig.rewardedFloors = floors
                    manager.config = testConfig
                    // The cache is merged into the same object already assigned to the manager, so
                    // the manager sees the merged result.
                    if (cached != null) {
                        testConfig.merge(cached)
                    }
                    // A last-page ad is created only if none is set, and is kept only when its
                    // destination URL is non-empty.
                    if (manager.lastPageAd == null) {
                        val content = LastPageAdContent()
                        manager.lastPageAd = if (content.getDestinationUrl().isEmpty()) {
                            Log.e(
                                "CAS.AI",
                                "Last Page Ad should always have a non-empty destination URL." +
                                        " Please fill ad fields and try again to apply the content."
                            )
                            null
                        } else {
                            content
                        }
                    }
                    // Demo IDs without a dot finish with the local config and no remote request;
                    // dotted IDs fall through to the request below.
                    if (!manager.managerId.contains('.')) {
                        manager.applyConfig(null, null)
                        return
                    }
                } else if (cached != null) {
                    // A valid cache finishes initialization with no network request. A stale cache
                    // stays as the manager's config while a fresh request runs.
                    manager.config = cached
                    if (cached.cacheValid) {
                        if (SdkServices.debugMode) {
                            Log.println(Log.DEBUG, "CAS.AI", "Initialization: remote configuration applied from cache")
                        }
                        manager.applyConfig(cached, null)
                        return
                    }
                } else {
                    manager.config = MediationConfig()
                }
                // If building or running the request throws, initialization ends with the cached
                // config, which may be null, and the "Verification failed" error.
                try {
                    val request = ConfigRequest(applicationContext, manager)
                    request.prepare(applicationContext, manager.enabledTypes, manager.managerId)
                    request.run()
                } catch (e: Throwable) {
                    Log.e("CAS.AI", "Initialization. Invalid request body: " + e.javaClass.name, e)
                    manager.applyConfig(cached, "Verification failed")
                }
            }
            2 -> {
                val adManager = (target as MediationManagerImpl).interstitialManager
                // The load state is reset to 0 before loading unless it is 4.
                if (adManager.loadState != 4) {
                    adManager.loadState = 0
                }
                adManager.load()
            }
            3 -> {
                val adManager = (target as MediationManagerImpl).rewardedManager
                if (adManager.loadState != 4) {
                    adManager.loadState = 0
                }
                adManager.load()
            }
            4 -> (payload as FullScreenContentWrapper).show(extra as Activity)
            7 -> {
                val manager = target as MediationManagerImpl
                val adType = payload as AdType
                val enabled = extra as Boolean
                // Enabling ORs the type's flag into enabledTypes and saves it, while disabling
                // clears the bit without saving. Flag 1 reloads every banner manager, flags 2 and
                // 4 notify the interstitial and rewarded managers, and any other flag stops after
                // saving.
                val flag = adType.toFlag()
                if (enabled) {
                    manager.enabledTypes = manager.enabledTypes or flag
                    InternalUtils.saveEnabledTypes(SdkServices.getAppContext(), manager.enabledTypes)
                    if (flag != 1) {
                        val adManager = when (flag) {
                            2 -> manager.interstitialManager
                            4 -> manager.rewardedManager
                            else -> return
                        }
                        adManager.onEnabled()
                        return
                    }
                    for (banner in manager.bannerManagers.values) {
                        banner.load()
                    }
                    return
                }
                manager.enabledTypes = manager.enabledTypes and flag.inv()
            }
            11 -> {
                throw NullPointerException()
            }
            16 -> {
                // Replaces any existing return-to-app ad with one bound to this manager and
                // callback.
                SdkServices.returnToAppAd = ReturnToAppAd(target as MediationManagerImpl, payload as AdCallback)
            }
            17 -> {
                if (SdkServices.returnToAppAd != null) {
                    val manager = target as MediationManagerImpl
                    val current = SdkServices.returnToAppAd
                    val owner = if (current != null) {
                        current.managerRef.reference.get() as MediationManagerImpl?
                    } else {
                        null
                    }
                    // A return-to-app ad owned by another live manager is left in place. One owned
                    // by this manager, or whose owner has been collected, is cleared.
                    if (owner != null && owner != manager) {
                        return
                    }
                    if (SdkServices.debugMode) {
                        Log.d("CAS.AI", "Destroy Return to App Ad")
                    }
                    SdkServices.returnToAppAd = null
                }
            }
            18 -> {
                val current = SdkServices.returnToAppAd
                if (current != null) {
                    // Only marks the existing ad; when no return-to-app ad is set, the request is
                    // dropped.
                    current.skipNext = true
                    if (SdkServices.debugMode) {
                        Log.d("CAS.AI", "The next 'Return to App' ad will be skip")
                    }
                }
            }
            19 -> (target as MediationManagerImpl).refresh()
        }
    }
}
