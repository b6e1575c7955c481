package coroutine.context

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/** The old values of a context's n thread context elements, filled at [index] in fold order. */
internal class ThreadState(val context: CoroutineContext, n: Int) {
    val values = arrayOfNulls<Any>(n)
    val elements = arrayOfNulls<ThreadContextElement<Any?>>(n)
    var index = 0
}
