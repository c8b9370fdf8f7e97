/*
 * The inputs for one consent screen; every field may stay null.
 */
package consentflow

import android.app.Activity
import android.content.DialogInterface

class ConsentSettings {

    var listener: DialogInterface.OnDismissListener? = null

    var activity: Activity? = null

    var text: String? = null
}
