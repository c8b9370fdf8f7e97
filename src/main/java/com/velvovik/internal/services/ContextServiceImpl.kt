/*
 * Finds the Application first through the weakly held context, then through
 * SdkServices.application. It throws when neither exists, for example with the default instance
 * built with null before applyApplication.
 */
package com.velvovik.internal.services

import android.app.Application
import com.velvovik.mediation.ContextService
import android.content.Context
import java.lang.ref.WeakReference

class ContextServiceImpl(context: Context?) : ContextService {

    val contextRef = context?.let { WeakReference(it) }

    override fun getApplication(): Application {
        return contextRef?.get()?.applicationContext as Application?
            ?: SdkServices.application
            ?: throw IllegalStateException("No application context")
    }
}
