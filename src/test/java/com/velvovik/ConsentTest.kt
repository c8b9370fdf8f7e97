/*
 * Checks both consent dialogs. The bundled sheet dialog must start expanded and close when hidden.
 * A consent screen must show its text, track the active settings and close from its button.
 */
package com.velvovik

import android.content.DialogInterface
import android.widget.TextView
import com.velvovik.internal.consent.ConsentDialog
import com.velvovik.internal.consent.ConsentDialogs
import com.velvovik.internal.services.SdkServices
import consentflow.ConsentSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ConsentTest : SdkTest() {

    @Test
    fun bundledDialogIsExpandedAndHidingDismissesIt() {
        // Built from the application context, the factory is expected to return the bundled
        // ConsentDialog.
        val dialog = ConsentDialogs.createConsentDialog(app) as ConsentDialog
        assertEquals(2131952751, (dialog.context as android.view.ContextThemeWrapper).themeResId)
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(dialog.behavior!!.skipCollapsed)
        // ConsentSheetBehavior starts collapsed (4), so this expects the factory to set it to
        // expanded (3).
        assertEquals(3, dialog.behavior!!.getState())
        dialog.show()
        // State 5 reaches ConsentSheetCallback, which dismisses the dialog.
        dialog.behavior!!.setState(5)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun consentScreenShowsTheTextAndItsButtonDismissesIt() {
        val dismissed = ArrayList<DialogInterface>()
        val settings = ConsentSettings().apply {
            text = "Consent"
            listener = DialogInterface.OnDismissListener { dismissed.add(it) }
        }
        ConsentDialogs.createConsentScreen(app).show(settings)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The settings count as active only while the dialog is up.
        assertSame(settings, SdkServices.consentManager.activeSettings)
        assertEquals("Consent", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.findViewById<TextView>(android.R.id.button1)!!.performClick()
        settle()
        // The listener receives exactly the dismissed dialog, once.
        assertEquals(listOf(dialog), dismissed)
        assertNull(SdkServices.consentManager.activeSettings)
    }

    @Test
    fun consentScreenWorksWithoutText() {
        ConsentDialogs.createConsentScreen(app).show(ConsentSettings())
        val dialog = ShadowDialog.getLatestDialog()
        // A null text shows as empty, and the button still dismisses the dialog without a
        // listener.
        assertEquals("", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.findViewById<TextView>(android.R.id.button1)!!.performClick()
        assertFalse(dialog.isShowing)
    }
}
