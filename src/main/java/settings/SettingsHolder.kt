/*
 * One shared settings object; its set of test device ids starts empty.
 */
package settings

object SettingsHolder {

    val settings = AdsSettings()

    class AdsSettings {
        var testDeviceIDs: Set<String> = emptySet()
    }
}
