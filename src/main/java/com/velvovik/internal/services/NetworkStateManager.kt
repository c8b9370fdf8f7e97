/*
 * With a null context, as in SdkServices' default instance, nothing is registered, so the system
 * never calls onAvailable. Otherwise callbacks arrive on the given handler or on the main thread.
 * Each callback hands its work to the single background executor, where network I/O may run.
 */
package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import com.velvovik.internal.impl.ManagerTask
import com.velvovik.sdk.base.Tasks

/** When a network becomes available, each live manager that is not initialized is refreshed. */
class NetworkStateManager(private val context: Context?, scheduler: Handler?) : ConnectivityManager.NetworkCallback() {

    init {
        if (context != null) {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivity.registerDefaultNetworkCallback(this, scheduler ?: Tasks.scheduler)
        }
    }

    fun getContext(): Context? = context

    override fun onAvailable(network: Network) {
        // A manager that has been collected leaves a cleared reference, which is skipped.
        for (reference in SdkServices.managers.values) {
            val manager = reference.get()
            if (manager != null && !manager.isInitialized) {
                Tasks.execute(ManagerTask(manager, 19))
            }
        }
    }
}
