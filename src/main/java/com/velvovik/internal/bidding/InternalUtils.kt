/*
 * Helpers shared by the SDK: logging under one tag, reflective reads of system properties, and the
 * places a manager's settings are kept. Those places are a cache file in filesDir, a bundled asset
 * and shared preferences. The names of the cache file and the asset both come from getConfigKey;
 * for id "app" they are "config_app" and "config_app.json".
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.util.Log
import com.velvovik.internal.MediationConfig
import com.velvovik.internal.impl.MediationManagerImpl
import com.google.gson.Gson
import java.io.File

object InternalUtils {

    const val TAG = "CAS.AI"

    fun logError(source: Any?, message: String, e: Throwable?) {
        // The source's text follows the message directly, and a null source appends "null".
        Log.e(TAG, message + source, e)
    }

    /** android.os.SystemProperties.get through reflection; null when unset or empty. */
    fun getSystemProperty(name: String): String? {
        return try {
            val value = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, name) as String?
            if (value.isNullOrEmpty()) null else value
        } catch (e: Throwable) {
            null
        }
    }

    fun getConfigKey(manager: MediationManagerImpl): String = "config_" + manager.managerId

    /** The body that ConfigRequest cached under key; valid while it is less than a day old. */
    fun readCachedConfig(context: Context, key: String): MediationConfig? {
        val file = File(context.filesDir, key)
        if (!file.exists()) return null
        val config = Gson().fromJson(file.readText(), MediationConfig::class.java)
        // The cutoff is 86,400,000 ms. A stale file is still parsed and returned, only with
        // cacheValid false, so callers decide whether to use it.
        config.cacheValid = System.currentTimeMillis() - file.lastModified() < 24 * 60 * 60 * 1000L
        return config
    }

    fun saveCachedConfig(context: Context, key: String, text: String) {
        File(context.filesDir, key).writeText(text)
    }

    /** The app's asset "<key>.json", or null. */
    fun readLocalConfig(context: Context, key: String): MediationConfig? {
        return try {
            // A missing asset and unparsable JSON both yield null.
            context.assets.open("$key.json").use { Gson().fromJson(it.reader(), MediationConfig::class.java) }
        } catch (e: Exception) {
            null
        }
    }

    fun saveEnabledTypes(context: Context, types: Int) {
        // apply writes in the background, but the new value can be read from the same preferences
        // at once.
        context.getSharedPreferences("velvovik", Context.MODE_PRIVATE).edit().putInt("enabledTypes", types).apply()
    }
}
