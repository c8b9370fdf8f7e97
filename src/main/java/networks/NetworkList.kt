/*
 * Names the networks whose adapters SdkServices tries to load.
 */
package networks

object NetworkList {

    fun getAll(): List<String> = listOf("AdMob", "Yandex")
}
