/*
 * Tells the caller whether a show request displayed its ad or failed, with a message.
 */
package ads

interface AdCallback {

    fun onShown()

    fun onShowFailed(message: String)
}
