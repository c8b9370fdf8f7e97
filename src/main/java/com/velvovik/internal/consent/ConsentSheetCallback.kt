package com.velvovik.internal.consent

import android.app.Dialog

class ConsentSheetCallback(private val dialog: Dialog) {

    /** A hidden sheet (5) dismisses the dialog. */
    fun onStateChanged(state: Int) {
        if (state == 5) {
            dialog.dismiss()
        }
    }
}
