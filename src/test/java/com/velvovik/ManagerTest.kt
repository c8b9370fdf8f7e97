/*
 * Exercises manager initialization end to end through SdkTest.build, which runs a
 * ManagerBuilderImpl against the Robolectric application and records in told every InitConfig the
 * init listener receives. Each test first arranges process-wide inputs: cached config files in
 * filesDir, a ConfigServer serving JSON from the temporary folder, system property overrides,
 * settings or a process list. It then builds and calls settle, so the executor and main looper
 * drain before the assertions. Some tests block the executor with a latch, so that builds made
 * before countDown meet an unfinished initialization.
 */
package com.velvovik

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.velvovik.adapters.YandexAdapter
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.SdkServices
import com.velvovik.sdk.base.Tasks
import common.Holder
import consentflow.ConsentSettings
import listeners.InitListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemProperties
import settings.SettingsHolder
import stubs.ConfigServer
import testsuite.TestSuiteActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

class ManagerTest : SdkTest() {

    /**
     * Writes the JSON under the file name the server looks up by id, then starts a server over
     * that folder; callers close it, either through use or explicitly.
     */
    private fun server(id: String, json: String): ConfigServer {
        File(folder.root, "$id.json").writeText(json)
        return ConfigServer(folder.root)
    }

    /**
     * File in which the manager keeps its config for this id; tests write it beforehand to give
     * the manager a cached config.
     */
    private fun config(id: String) = File(app.filesDir, "config_$id")

    @Test
    fun managerIsInitializedFromTheServerAndReusedForItsId() {
        server("app", """{"networks":["Yandex"]}""").use { server ->
            val gate = CountDownLatch(1)
            // Occupies the task executor until countDown, so the next two builds run while the
            // first initialization is still pending.
            Tasks.execute { gate.await() }
            val manager = build("app") { extras["configUrl"] = server.url } as MediationManagerImpl
            // The manager is registered in SdkServices.managers under its id, and a second build
            // with that id returns the same instance before initialization finishes.
            assertSame(manager, SdkServices.managers["app"]!!.get())
            assertSame(manager, build("app"))
            gate.countDown()
            settle()
            // Both pending listeners, from the first and second build, are told once with no error
            // after the queue drains.
            assertEquals(listOf(null, null), told.map { it.error })
            assertArrayEquals(arrayOf("Yandex"), manager.config!!.networks)
            assertTrue(config("app").exists())
            // Building again after initialization returns the same manager and tells its listener
            // without settle, which raises the count to three.
            assertSame(manager, build("app"))
            assertEquals(3, told.size)
        }
    }

    @Test
    fun emptyIdIsDemoInDemoModeElseInvalid() {
        // In demo mode an empty id becomes "demo", and the config comes from the testMediationData
        // extra rather than from a server.
        val demo = build("") {
            isDemo = true
            extras["testMediationData"] = """{"networks":["AdMob","Yandex","Other"]}"""
        } as MediationManagerImpl
        settle()
        assertEquals("demo", demo.managerId)
        assertEquals(3, SdkServices.flags)
        assertNull(told.single().error)
        // The delta of 0f makes this float array comparison exact.
        assertArrayEquals(floatArrayOf(0.003f, 0.002f, 0.001f), demo.config!!.rewardedFloors, 0f)
        // Outside demo mode an empty id yields a Holder carrying "Invalid" rather than a
        // MediationManagerImpl, and a build without an init listener throws.
        assertEquals("Invalid", (build("") as Holder).value)
        assertTrue(runCatching { build("") { initListener = null } }.isFailure)
    }

    @Test
    fun secondProcessStartsOnlyTheYandexAdapter() {
        // Reports the current pid under a process name other than the package name, so this build
        // runs as a secondary process.
        val process = ActivityManager.RunningAppProcessInfo("com.velvovik:metrica", Process.myPid(), null)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(process))
        SdkServices.debugMode = true
        val manager = build("app")
        assertEquals("app", (manager as Holder).value)
        // In that process the build returns a Holder with the id and clears debugMode, and the
        // adapter's initMainFromSecondProcess receives the application.
        assertFalse(SdkServices.debugMode)
        assertSame(app, (adapters["Yandex"] as YandexAdapter).initializedWith)
    }

    @Test
    fun setupCopiesExtrasFillsConsentAndSetsContextOnce() {
        // The pending settings given to the builder pass only their listener on to the already
        // active settings, whose text stays unchanged.
        val active = ConsentSettings().apply { text = "old" }
        SdkServices.consentManager.activeSettings = active
        val pending = ConsentSettings().apply { listener = android.content.DialogInterface.OnDismissListener {} }
        build("a") {
            extras["key"] = "value"
            consentSettings = pending
        }
        settle()
        assertEquals("value", SdkServices.getExtra("key"))
        assertSame(pending.listener, active.listener)
        assertEquals("old", active.text)
        assertSame(app, SdkServices.application)
        // The first build binds the shared network state to the application, and a later build
        // must keep that same object.
        val network = SdkServices.networkState
        assertSame(app, network.getContext())
        build("b")
        settle()
        assertSame(network, SdkServices.networkState)
    }

    @Test
    fun listedTestDeviceTurnsTestAdsOn() {
        // Sets the device id to one listed in testDeviceIDs, which switches the build into demo
        // mode.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device")
        SettingsHolder.settings.testDeviceIDs = setOf("device")
        build("app")
        settle()
        assertEquals(7, SdkServices.flags)
        assertTrue(SdkServices.isDemoMode())
        assertNull(told.single().error)
    }

    @Test
    fun debugPropertiesDisableAdaptersByWhitelistOrFilter() {
        // A second key shows which adapters the debug properties turn off; a turned-off adapter
        // stays in the map with a null value.
        adapters["AdMob"] = YandexAdapter()
        // With debugging enabled, the whitelist keeps only the adapter it names.
        ShadowSystemProperties.override("debug.clever.ads.solutions.enabled", "1")
        ShadowSystemProperties.override("debug.clever.ads.solutions.whitelist", "Yandex")
        build("a")
        settle()
        assertTrue(SdkServices.debugMode)
        assertEquals(9, SdkServices.flags)
        assertEquals(setOf("Yandex"), adapters.filterValues { it != null }.keys)
        SdkServices.flags = 0
        // A whitelist of "." together with a filter naming the remaining adapter leaves no adapter
        // active.
        ShadowSystemProperties.override("debug.clever.ads.solutions.whitelist", ".")
        ShadowSystemProperties.override("debug.clever.ads.solutions.filter", "Yandex")
        build("b")
        settle()
        assertTrue(adapters.values.all { it == null })
    }

    @Test
    fun cachedConfigFinishesWithoutRequestWhileFresh() {
        // The cached config lets initialization finish from disk with no configUrl set and no
        // server.
        config("app").writeText("""{"networks":["Yandex"]}""")
        val manager = build("app") as MediationManagerImpl
        settle()
        assertNull(told.single().error)
        assertArrayEquals(arrayOf("Yandex"), manager.config!!.networks)
        config("old").writeText("""{"networks":["AdMob"]}""")
        // Backdated by 25 hours, the cached file is stale; without a server the build reports
        // "Verification failed" yet still loads the cached networks.
        config("old").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L)
        val stale = build("old") as MediationManagerImpl
        settle()
        assertEquals("Verification failed", told.last().error)
        assertArrayEquals(arrayOf("AdMob"), stale.config!!.networks)
    }

    @Test
    fun serverErrorsEndTheInitialization() {
        // The server knows only "known", so the request for "unknown" gets a 404, which reports
        // "Not registered ID" but still marks the manager initialized.
        val server = server("known", "{}")
        val unknown = build("unknown") { extras["configUrl"] = server.url } as MediationManagerImpl
        settle()
        assertEquals("Not registered ID", told.last().error)
        assertTrue(unknown.isInitialized)
        // With the server closed the connection fails, and the manager stays uninitialized, unlike
        // in the 404 case.
        server.close()
        val offline = build("known") as MediationManagerImpl
        settle()
        assertEquals("Connection failed", told.last().error)
        assertFalse(offline.isInitialized)
    }

    @Test
    fun listenersAreToldAgainWhenANetworkBringsTheConfig() {
        val gate = CountDownLatch(1)
        Tasks.execute { gate.await() }
        // A server started and closed at once gives a URL with nothing listening, so the first
        // attempt cannot connect.
        val closed = ConfigServer(folder.root)
        SdkServices.extras["configUrl"] = closed.url
        closed.close()
        // This listener throws, while the one from the second build records; told still gets the
        // error, so the exception does not keep the other listener from being told.
        val manager = build("app") { initListener = InitListener { throw IllegalStateException() } }
        build("app")
        gate.countDown()
        settle()
        assertEquals(listOf("Connection failed"), told.map { it.error })
        server("app", "{}").use { server ->
            SdkServices.extras["configUrl"] = server.url
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Calls onAvailable on every callback registered with the shadow ConnectivityManager,
            // which makes the manager retry against the running server and tell its listeners
            // again.
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            settle()
        }
        assertEquals(listOf("Connection failed", null), told.map { it.error })
        assertTrue((manager as MediationManagerImpl).isInitialized)
        // After success the pending listener list is empty, so listeners told once are not called
        // again.
        assertNull(manager.initListeners.head)
    }

    @Test
    fun testSuiteOpensAfterTwoSecondsOrBecomesAnExtra() {
        // A testsuit value of "cas" opens TestSuiteActivity with the manager id, but only once the
        // main looper has advanced two seconds.
        ShadowSystemProperties.override("debug.clever.ads.solutions.enabled", "1")
        ShadowSystemProperties.override("debug.clever.ads.solutions.testsuit", "cas")
        build("app")
        settle()
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(TestSuiteActivity::class.java.name, intent.component!!.className)
        assertEquals("app", intent.getStringExtra("managerId"))
        SdkServices.flags = 0
        // Any other testsuit value is stored as the OpenTestSuit extra.
        ShadowSystemProperties.override("debug.clever.ads.solutions.testsuit", "other")
        build("b")
        settle()
        assertEquals("other", SdkServices.getExtra("OpenTestSuit"))
    }
}
