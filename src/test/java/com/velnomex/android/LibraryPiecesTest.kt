/*
 * Exercises three small library pieces under Robolectric: an asynchronous Handler built on a
 * looper, thread context saving and restoring for coroutine contexts with none, one and two
 * elements, and the Random backed by ThreadLocalRandom.
 */
package com.velnomex.android

import android.os.Looper
import android.os.Message
import app.mainthread.createAsyncHandler
import coroutine.context.noThreadElements
import coroutine.context.restoreThreadContext
import coroutine.context.updateThreadContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import random.PlatformThreadLocalRandom

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    @Test
    fun asyncHandlerSendsAsynchronousMessagesOnItsLooper() {
        val handler = Looper.getMainLooper().createAsyncHandler()
        val message = Message.obtain(handler) {}
        handler.sendMessage(message)
        assertSame(Looper.getMainLooper(), handler.looper)
        // Sending through this handler marks the message asynchronous.
        assertTrue(message.isAsynchronous)
    }

    @Test
    fun threadContextIsUpdatedAndRestoredForNoneOneAndManyElements() {
        // A context with no thread elements yields the shared noThreadElements marker, so there is
        // nothing to restore.
        assertSame(noThreadElements, EmptyCoroutineContext.updateThreadContext(null))

        val first = ThreadLocal<String>()
        // Starts with a value so the test checks that restore puts the old value back rather than
        // clearing it.
        val second = ThreadLocal<String>().apply { set("outer") }
        val one = first.asContextElement("a")
        val oneState = one.updateThreadContext(null)
        assertEquals("a", first.get())
        one.restoreThreadContext(oneState)
        assertNull(first.get())

        val two = one + second.asContextElement("b")
        val twoState = two.updateThreadContext(null)
        assertEquals("a" to "b", first.get() to second.get())
        two.restoreThreadContext(twoState)
        // Each element is restored to its own prior value: first back to unset, second back to
        // "outer".
        assertEquals(null to "outer", first.get() to second.get())
    }

    @Test
    fun threadLocalRandomComesFromTheCurrentThread() {
        val random: kotlin.random.Random = PlatformThreadLocalRandom()
        assertTrue(random.nextInt(10) in 0 until 10)
    }
}
