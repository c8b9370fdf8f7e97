/*
 * Posts a manager's id, enabled ad types and app package as JSON to the config server and turns
 * the answer into the manager's configuration. prepare builds the body and the URL and must run
 * first, because both fields are lateinit. run then does a blocking POST on the calling thread.
 * Each handled outcome ends in applyConfig, whose error decides whether the manager counts as
 * initialized.
 */
package com.velvovik.internal

import android.content.Context
import com.velvovik.internal.bidding.InternalUtils
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.SdkServices
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Asks the config server, named by the extra "configUrl", for the manager's configuration. */
class ConfigRequest(private val context: Context, private val manager: MediationManagerImpl) {

    private lateinit var url: URL

    private lateinit var body: String

    fun prepare(context: Context, enabledTypes: Int, managerId: String) {
        // For id "app" with all three types enabled, the body reads
        // {"id":"app","enabled":7,"package":<package name>}.
        body = Gson().toJson(mapOf("id" to managerId, "enabled" to enabledTypes, "package" to context.packageName))
        url = URL(SdkServices.getExtra("configUrl"))
    }

    fun run() {
        try {
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // A 404 keeps the old config, but its error is not "Connection failed", so it still
            // marks the manager initialized. Any other code falls into the catch like a network
            // error, which leaves the manager open to a later refresh.
            when (val code = connection.responseCode) {
                200 -> {
                    val text = connection.inputStream.use { it.reader().readText() }
                    val config = Gson().fromJson(text, MediationConfig::class.java)
                    // The raw text is cached before it is applied, so readCachedConfig can serve
                    // it later.
                    InternalUtils.saveCachedConfig(context, InternalUtils.getConfigKey(manager), text)
                    manager.applyConfig(config, null)
                }
                404 -> manager.applyConfig(manager.config, "Not registered ID")
                else -> throw IOException("HTTP $code")
            }
        } catch (e: IOException) {
            manager.applyConfig(manager.config, "Connection failed")
        }
    }
}
