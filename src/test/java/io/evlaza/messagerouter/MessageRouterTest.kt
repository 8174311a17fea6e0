/*
 * Tests pin down how MessageRouter delivers messages by having every handler append a line to the
 * shared log and comparing that log after send. Recipient handlers are curried: given the
 * recipient, they return the message handler. The add helper tags each line as tag(name):message,
 * so one assertion shows which entry ran, for which recipient and in what order.
 */
package io.evlaza.messagerouter

import java.lang.ref.WeakReference
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MessageRouterTest {
    /**
     * A data class, so two Recipient("a") objects are equal but distinct, which lets tests tell
     * equality apart from identity.
     */
    private data class Recipient(val name: String)

    private val router = MessageRouter<String>()
    private val log = mutableListOf<String>()

    private fun add(recipient: Recipient, tag: String = recipient.name) =
        router.add(recipient) { r -> { m -> log += "$tag(${r.name}):$m" } }

    @Test
    fun plainHandlerReceivesEachMessage() {
        router.add { log += it }
        router.send("a")
        router.send("b")
        assertEquals(listOf("a", "b"), log)
    }

    @Test
    fun recipientHandlerIsGivenItsRecipient() {
        add(Recipient("a"), "h")
        router.send("x")
        assertEquals(listOf("h(a):x"), log)
    }

    @Test
    fun addOnceReplacesEqualRecipientAndComesLast() {
        add(Recipient("a"), "old")
        add(Recipient("b"))
        // Expected effect: the older entry for an equal recipient is dropped, and the new one is
        // placed after b.
        router.addOnce(Recipient("a")) { r -> { m -> log += "new(${r.name}):$m" } }
        router.send("x")
        assertEquals(listOf("b(b):x", "new(a):x"), log)
    }

    @Test
    fun removeEntryDropsOnlyThatEntry() {
        val a = Recipient("a")
        val first = add(a, "1")
        add(a, "2")
        router.remove(first)
        router.send("x")
        assertEquals(listOf("2(a):x"), log)
    }

    @Test
    fun removeRecipientDropsThatObjectOnly() {
        val a = Recipient("a")
        add(a, "1")
        add(a, "2")
        // Equal to a but a different object; it still receives x, so removing by recipient matches
        // identity, not equals.
        add(Recipient("a"), "equal")
        router.remove(a)
        router.send("x")
        assertEquals(listOf("equal(a):x"), log)
    }

    @Test
    fun sendDeliversInOrderAdded() {
        router.send("nobody")
        add(Recipient("a"))
        router.add { log += "plain:$it" }
        add(Recipient("b"))
        router.send("x")
        assertEquals(listOf("a(a):x", "plain:x", "b(b):x"), log)
    }

    @Test
    fun copyEntriesIsASnapshot() {
        val entry = add(Recipient("a"))
        val copy = router.copyEntries()
        add(Recipient("b"))
        router.remove(entry)
        // The copy taken before the later add and remove still holds just the first entry.
        assertEquals(listOf(entry), copy)
    }

    @Test
    fun collectedRecipientStopsReceivingAndIsPruned() {
        router.add { log += "plain:$it" }
        // The recipient is created inside another function, so this frame keeps no strong
        // reference to it and GC can clear it.
        val ref = addCollectable()
        for (i in 0 until 100) {
            if (ref.get() == null) break
            System.gc()
            Thread.sleep(10)
        }
        assertNull(ref.get())
        // The dead entry still counts until send runs and prunes it, which leaves one entry.
        assertEquals(2, router.copyEntries().size)
        router.send("x")
        assertEquals(listOf("plain:x"), log)
        assertEquals(1, router.copyEntries().size)
    }

    private fun addCollectable(): WeakReference<Recipient> {
        val recipient = Recipient("gone")
        add(recipient)
        return WeakReference(recipient)
    }
}
