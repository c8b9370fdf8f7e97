/*
 * Holds a destination URL, empty by default, and only hands it back.
 */
package ads

class LastPageAdContent(private val destinationUrl: String = "") {

    fun getDestinationUrl(): String = destinationUrl
}
