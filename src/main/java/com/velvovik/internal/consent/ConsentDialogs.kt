/*
 * Builds the non-cancelable consent dialog, trying first a Material BottomSheetDialog that is set
 * up entirely through reflection. If any step of that throws, it builds a ConsentDialog from the
 * bundled sheet classes instead, with the same content layout and an expanded sheet that does not
 * skip the collapsed state. createConsentScreen is separate and returns a ConsentHolder as the
 * ConsentScreen.
 */
package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.lang.reflect.InvocationTargetException

object ConsentDialogs {

    fun createConsentDialog(context: Context): Dialog {
        // Any Throwable from the reflective path, such as a missing class or method, selects the
        // fallback, and the partly built first dialog is dropped.
        return try {
            createBottomSheetDialog(context)
        } catch (e: Throwable) {
            // Falls back to the bundled sheet dialog
            ConsentDialog(context, 2131952751).apply {
                isFullScreen = true
                isFullScreenDialog = true
                sheetCallback = ConsentSheetCallback(this)
                setCancelable(false)
                titleCancelable = true
                setContentView(2131558437)

                // behavior is read again after ensureBehavior, so both non-null assertions depend
                // on ensureBehavior having filled it in.
                if (behavior == null) {
                    ensureBehavior()
                }
                behavior!!.skipCollapsed = false
                if (behavior == null) {
                    ensureBehavior()
                }
                // 3 is the expanded sheet state
                behavior!!.setState(3)
            }
        }
    }

    fun createConsentScreen(context: Context): ConsentScreen {
        return ConsentHolder(context)
    }

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Each member is looked up by name at runtime, so a renamed or missing method surfaces as
     * NoSuchMethodException, which createConsentDialog catches to use the fallback. Dragging is
     * turned off and cancel is disabled, so the user cannot swipe or tap the sheet away.
     */
    fun createBottomSheetDialog(context: Context): Dialog {
        val dialog = BottomSheetDialog::class.java.getConstructor(Context::class.java)
            .newInstance(context) as Dialog
        BottomSheetDialog::class.java.getMethod("setCancelable", Boolean::class.javaPrimitiveType)
            .invoke(dialog, false)
        BottomSheetDialog::class.java.getMethod("setDismissWithAnimation", Boolean::class.javaPrimitiveType)
            .invoke(dialog, true)
        BottomSheetDialog::class.java.getMethod("setContentView", Int::class.javaPrimitiveType)
            .invoke(dialog, 2131558437)
        val behavior = BottomSheetDialog::class.java.getMethod("getBehavior")
            .invoke(dialog)
        behavior!!.javaClass
            .getMethod("setDraggable", Boolean::class.javaPrimitiveType)
            .invoke(behavior, false)
        // 3 is the expanded sheet state
        behavior.javaClass
            .getMethod("setState", Int::class.javaPrimitiveType)
            .invoke(behavior, 3)
        return dialog
    }
}
