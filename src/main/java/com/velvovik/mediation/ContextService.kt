/*
 * Gives code a way to reach the Application object.
 */
package com.velvovik.mediation

import android.app.Application

interface ContextService {

    fun getApplication(): Application
}
