/*
 * One process-wide object holding the manager registry, shared settings and services. Managers are
 * keyed by id and held weakly, so a collected manager leaves its key mapped to a cleared
 * reference. Several fields start with instances built without a context, which can only fall back
 * to application.
 */
package com.velvovik.internal.services

import android.app.Application
import android.content.Context
import android.provider.Settings
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAdapter
import consentflow.ConsentSettings
import networks.NetworkList
import java.lang.ref.WeakReference

/** State shared by every manager of the process. */
object SdkServices {

    val managers = HashMap<String, WeakReference<MediationManagerImpl>>()

    var debugMode = false

    val extras = HashMap<String, String>()

    val consentManager = ConsentManager()

    var contextService: ContextService = ContextServiceImpl(null)

    var application: Application? = null

    var networkState = NetworkStateManager(null, null)

    /** Bit 1: setup ran, bit 2: test ads, bit 4: listed test device, bit 8: forced debug. */
    var flags = 0

    val deviceInfo = DeviceInfo()

    /** The adapter of each known network, found by class name; null where it is absent. */
    val adapters = lazy {
        // Built once, on first use. For "AdMob" the class tried is
        // com.velvovik.adapters.AdMobAdapter. A failed load leaves the name mapped to null, so
        // callers see the key but no adapter.
        val found = HashMap<String, MediationAdapter?>()
        for (name in NetworkList.getAll()) {
            found[name] = try {
                Class.forName("com.velvovik.adapters.${name}Adapter").getDeclaredConstructor().newInstance() as MediationAdapter
            } catch (e: Throwable) {
                null
            }
        }
        found
    }

    var returnToAppAd: ReturnToAppAd? = null

    fun applyApplication(app: Application) {
        application = app
    }

    /**
     * Reads bit 2 of flags: flags 3 means demo mode, flags 1 does not.
     */
    fun isDemoMode(): Boolean = flags and 2 != 0

    fun getExtra(key: String): String? = extras[key]

    fun getAppContext(): Context = contextService.getApplication()

    /**
     * Makes a new service on every call and does not store it in contextService.
     */
    fun getContextService(context: Context): ContextServiceImpl = ContextServiceImpl(context)

    class ConsentManager {
        var activeSettings: ConsentSettings? = null
    }

    class DeviceInfo {
        val deviceId: String?
            get() = application?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
    }
}
