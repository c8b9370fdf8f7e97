/*
 * Keeps InitListeners in the order they were added, as a chain of Holder nodes. add walks from
 * head to the tail every time.
 */
package common

import listeners.InitListener

class ListenerQueue {

    var head: Holder? = null

    fun add(listener: InitListener) {
        val node = Holder(listener)
        var last = head
        if (last == null) {
            head = node
            return
        }
        while (last!!.next != null) {
            last = last.next
        }
        last.next = node
    }
}
