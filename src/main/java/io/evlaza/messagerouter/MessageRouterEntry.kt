/*
 * Pairs a weakly held recipient with a function that turns it into a message handler.
 */
package io.evlaza.messagerouter

import java.lang.ref.WeakReference

class MessageRouterEntry<T, R : Any>(recipient: R , val  function: (R) -> ((T) -> Unit)) {
    private val recipientRef = WeakReference(recipient)

    val recipient: Any?
        get() = recipientRef.get()
}
