/*
 * Sends each message to handlers registered against weakly held recipients, so the handlers of a
 * collected recipient silently drop out. Every change swaps in a new immutable entry list under
 * one lock. send resolves the handlers under that lock and calls them afterwards.
 */
package io.evlaza.messagerouter

class MessageRouter<T> {
    private var entries = listOf<MessageRouterEntry<T, Any>>()
    private val lock = Any()

    // Registers the handler with the router itself as recipient.
    fun add( function: (T) -> Unit) :MessageRouterEntry<T, Any> {
        // The outer lambda ignores its argument and returns function, so this entry lasts as long
        // as the router is reachable.
        return add(this) { function }
    }

    @Suppress("UNCHECKED_CAST")
    fun <R : Any> add( recipient: R ,  function: (R  ) -> (T) -> Unit) : MessageRouterEntry<T, Any>{
        val entry = MessageRouterEntry(recipient, function) as MessageRouterEntry<T, Any>
        synchronized(lock) {
            // Drop entries whose recipient has been garbage collected.
            entries = entries.filter { it.recipient != null }
            entries = entries.plus(entry)
        }
        return entry
    }

    @Suppress("UNCHECKED_CAST")
    fun <R : Any> addOnce( recipient: R ,  function: ((R  ) -> (T) -> Unit)): MessageRouterEntry<T, Any>  {
        val entry = MessageRouterEntry(recipient, function) as MessageRouterEntry<T, Any>
        synchronized(lock) {
            // Unlike add, this drops earlier entries whose recipient equals this one (by equals),
            // while remove(recipient) compares by identity.
            entries = entries.filter { it.recipient != null && it.recipient != entry.recipient }
            entries = entries.plus(entry)
        }
        return entry
    }

    fun remove(entry: MessageRouterEntry<T, Any>) {
        synchronized(lock) {
            entries = entries.filter { (it.recipient != null) && (it !== entry) }
        }
    }

    fun remove(recipient: Any ) {
        synchronized(lock) {
            entries = entries.filter { (it.recipient != null) && (it.recipient !== recipient) }
        }
    }

    fun send(message: T) {
        var handles = listOf<(T) -> Unit>()
        synchronized(lock) {
            val newEntries = mutableListOf<MessageRouterEntry<T, Any>>()
            for (entry in entries) {
                val recipient = entry.recipient
                if (recipient != null) {
                    // Applying entry.function to the recipient yields the handler. Entries with
                    // collected recipients are left out of newEntries and so pruned.
                    handles = handles.plus(entry.function(recipient))
                    newEntries.add(entry)
                }
            }
            entries = newEntries
        }
        // Handlers are invoked outside the lock.
        handles.forEach {
            it(message)
        }
    }

    fun copyEntries(): List<MessageRouterEntry<T, Any>> {
        var entries = listOf<MessageRouterEntry<T, Any>>()
        synchronized(lock) {
            for (entry in this.entries) {
                entries = entries.plus(entry)
            }
        }
        return entries
    }
}
