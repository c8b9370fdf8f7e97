/*
 * Puts consent text into a dialog built by ConsentDialogs. It uses the settings' activity when one
 * is given, otherwise the holder's context, and the dialog's button dismisses it.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.widget.TextView
import com.velvovik.internal.services.SdkServices
import consentflow.ConsentSettings

interface ConsentScreen {

    fun show(settings: ConsentSettings)
}

/** Shows the consent dialog; its settings are SdkServices' active ones while it is up. */
class ConsentHolder(private val context: Context) : ConsentScreen {

    override fun show(settings: ConsentSettings) {
        SdkServices.consentManager.activeSettings = settings
        val dialog = ConsentDialogs.createConsentDialog(settings.activity ?: context)
        // The dialog's layout must contain these ids, or the !! throws. A null text leaves the
        // message empty.
        dialog.findViewById<TextView>(android.R.id.message)!!.text = settings.text
        dialog.findViewById<TextView>(android.R.id.button1)!!.setOnClickListener { dialog.dismiss() }
        dialog.setOnDismissListener {
            // This runs on every dismissal, not just the button, so the active settings are
            // cleared before the app's listener is told.
            SdkServices.consentManager.activeSettings = null
            settings.listener?.onDismiss(it)
        }
        dialog.show()
    }
}
