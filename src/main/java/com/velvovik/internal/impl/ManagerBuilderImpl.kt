/*
 * Collects initialization options and turns them into a MediationManager, after first checking
 * whether the call runs in the app's main process. In the main process it checks the manager ID,
 * reuses a live manager registered under that ID in SdkServices.managers, or builds a new
 * MediationManagerImpl from this builder. Any other process gets a placeholder Holder after trying
 * to set up one adapter for a secondary process. ManagerTask action 1 reads extras,
 * consentSettings and serviceContext from a builder passed as its payload.
 */
package com.velvovik.internal.impl

import ads.MediationManager
import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.velvovik.internal.bidding.InternalUtils
import com.velvovik.internal.services.ContextServiceImpl
import com.velvovik.internal.services.SdkServices
import com.velvovik.mediation.ContextService
import common.Holder
import consentflow.ConsentSettings
import listeners.InitListener
import strings.StringCipher

class ManagerBuilderImpl {

    var managerId = ""

    var isDemo = false

    var flags = 0

    var extras = HashMap<String, String>()

    var initListener: InitListener? = null

    var serviceContext: ContextService? = null

    var consentSettings: ConsentSettings? = null

    fun initManager(context: Context): MediationManager {
        val sdkContext = SdkServices.getContextService(context)
        val application: Context = sdkContext.getApplication()
        // Defaults to true, so a failed process query, or a pid missing from the running list,
        // still takes the main-process path.
        var isMainProcess = true
        try {
            // Check is application main process invoked current method
            val pid = android.os.Process.myPid()
            val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningProcess = manager.runningAppProcesses.firstOrNull { it.pid == pid }
            // The main process is the one whose name equals the package name, so a process named
            // like "package:service" counts as secondary.
            if (runningProcess != null && application.packageName != runningProcess.processName) {
                isMainProcess = false
            }
        } catch (e: Throwable) {
            InternalUtils.logError(e, "Check main process error:: ", e)
        }
        return if (isMainProcess) initMainProcess(sdkContext) else initSecondProcess(application)
    }

    private fun initMainProcess(sdkContext: ContextServiceImpl): MediationManager {
        serviceContext = sdkContext

        // An empty ID becomes "demo" in demo mode. Otherwise the method throws when there is no
        // init listener, and with a listener it logs and returns a Holder marked "Invalid" instead
        // of building a manager.
        if (managerId.isEmpty()) {
            if (isDemo) {
                managerId = "demo"
            } else {
                Log.e(
                    "CAS.AI",
                    "The CAS ID cannot be empty." +
                            " You can use .withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application."
                )
                if (initListener == null) {
                    throw RuntimeException(
                        "The CAS ID cannot be empty." +
                                " You can use .withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application."
                    )
                }
                if (initListener != null) {
                    Log.e(
                        StringCipher.decode(-83647673147145L),
                        StringCipher.decode(-83703507721993L) + "Not registered ID"
                    )
                }
                return Holder("Invalid")
            }
        }

        // The map holds references whose get() can return null, so a collected manager falls
        // through to building a new one.
        val manager = SdkServices.managers[managerId]?.get()
        if (manager != null) {
            if (SdkServices.debugMode) {
                Log.d("CAS.AI", "MediationManager with ID $managerId already initialized")
            }
            val listener = initListener
            if (listener != null) {
                // A manager that is already initialized answers the new listener at once with its
                // config. Otherwise the listener is queued on initListeners, which ManagerTask
                // action 15 drains.
                if (manager.isInitialized) {
                    listener.onInitialized(manager.getInitConfig())
                } else {
                    manager.initListeners.add(listener)
                }
            }
            return manager
        }
        return MediationManagerImpl(this)
    }

    private fun initSecondProcess(application: Context): MediationManager {
        Log.d(
            "CAS.AI", "Second process initialized!\n" +
                    "The second process could be created by services such as Yandex App Metric.\n" +
                    "The code in the Application.onCreate() method runs for each processes.\n" +
                    "Make sure the third party libraries is initialized in the main process only."
        )
        // Debug mode is switched off for the rest of this process.
        SdkServices.debugMode = false
        // Initialize only the Yandex adapter
        try {
            // Any failure to find or start the adapter is ignored, so the secondary process still
            // gets a manager object.
            Holder.findAdapter("Yandex").initMainFromSecondProcess(application)
        } catch (ignored: Throwable) {
        }
        return Holder(managerId)
    }
}
