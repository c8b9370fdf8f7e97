/*
 * Base class for these Robolectric tests: before each test it resets the shared SdkServices and
 * SettingsHolder state, so a test never sees managers, extras, flags, consent or adapters left
 * over from another, and it provides helpers to build managers and to drain queued work.
 */
package com.velvovik

import ads.MediationManager
import android.app.Application
import android.os.Looper
import com.velvovik.adapters.YandexAdapter
import com.velvovik.internal.impl.ManagerBuilderImpl
import com.velvovik.internal.services.ContextServiceImpl
import com.velvovik.internal.services.NetworkStateManager
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.MediationAdapter
import com.velvovik.sdk.base.Tasks
import listeners.InitConfig
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.SettingsHolder

/** Resets the process-wide state that the library keeps, and runs what it queued. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {

    /**
     * Holds the per-test JSON files that ConfigServer serves.
     */
    @get:Rule
    val folder = TemporaryFolder()

    val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Collects each InitConfig passed to the listener that build installs, in the order the calls
     * arrive.
     */
    val told = ArrayList<InitConfig>()

    @Before
    fun reset() {
        SdkServices.managers.clear()
        SdkServices.extras.clear()
        SdkServices.flags = 0
        SdkServices.debugMode = false
        SdkServices.application = null
        // New service objects built with null arguments, so that the first build in a test
        // supplies the context.
        SdkServices.contextService = ContextServiceImpl(null)
        SdkServices.networkState = NetworkStateManager(null, null)
        SdkServices.returnToAppAd = null
        SdkServices.consentManager.activeSettings = null
        SettingsHolder.settings.testDeviceIDs = emptySet()
        adapters.clear()
        // Each test starts with exactly one adapter registered.
        adapters["Yandex"] = YandexAdapter()
    }

    /**
     * Live view of the shared adapter map, so tests change what the library reads.
     */
    val adapters: HashMap<String, MediationAdapter?>
        get() = SdkServices.adapters.value

    fun settle() {
        // Each round waits for an empty task on the executor and then idles the main looper, so
        // work that passes back and forth between the two finishes within three rounds.
        repeat(3) {
            Tasks.executor.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun build(id: String, setup: ManagerBuilderImpl.() -> Unit = {}): MediationManager {
        val builder = ManagerBuilderImpl()
        builder.managerId = id
        // Installed before setup runs, so setup can replace this recording listener or set it to
        // null.
        builder.initListener = listeners.InitListener { told.add(it) }
        builder.setup()
        return builder.initManager(app)
    }
}
