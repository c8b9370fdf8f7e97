package testsuite

import android.content.Intent
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.SdkServices

/** Opens the test suite, an activity that ships apart from this library, for a manager. */
class TestSuiteLauncher(private val manager: MediationManagerImpl) : Runnable {

    val activityClass: Class<*>? = try {
        Class.forName("testsuite.TestSuiteActivity")
    } catch (e: ClassNotFoundException) {
        null
    }

    override fun run() {
        val context = SdkServices.getAppContext()
        val intent = Intent(context, activityClass)
            .putExtra("managerId", manager.managerId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
