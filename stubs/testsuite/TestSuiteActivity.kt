// Stand-in for the test-suite activity, which ships apart from the library.
package testsuite

import android.app.Activity

class TestSuiteActivity : Activity()
