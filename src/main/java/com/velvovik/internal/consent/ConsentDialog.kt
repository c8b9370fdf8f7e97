package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup

/** The bundled sheet dialog, used where the material BottomSheetDialog can't load. */
class ConsentDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    /** The window fills the screen. */
    var isFullScreen = false

    var isFullScreenDialog = false

    var titleCancelable = false

    var sheetCallback: ConsentSheetCallback? = null

    var behavior: ConsentSheetBehavior? = null

    fun ensureBehavior() {
        behavior = ConsentSheetBehavior(sheetCallback)
    }

    override fun onStart() {
        super.onStart()
        if (isFullScreen) {
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}

/** Keeps the sheet's state (3 expanded, 4 collapsed, 5 hidden) and tells the callback. */
class ConsentSheetBehavior(private val callback: ConsentSheetCallback?) {

    var skipCollapsed = true

    private var state = 4

    fun getState(): Int = state

    fun setState(state: Int) {
        this.state = state
        callback?.onStateChanged(state)
    }
}
