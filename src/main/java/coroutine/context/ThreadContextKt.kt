/*
 * Saves and restores the per-thread values of the ThreadContextElements in a coroutine context.
 * updateThreadContext installs each element's value and returns the old state: a sentinel when
 * there are none, the single element's own old value when there is one, or a ThreadState holding
 * every element and value when there are several. restoreThreadContext must receive that returned
 * state to undo it.
 */
package coroutine.context

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

@JvmField
internal val noThreadElements = Symbol("NO_THREAD_ELEMENTS")
internal fun CoroutineContext.restoreThreadContext(oldState: Any?) {
    if (oldState === noThreadElements) return
    // restore in reverse order
    if (oldState is ThreadState) {
        val elements = oldState.elements
        val values = oldState.values
        // Reverse order unwinds the elements, last installed first.
        for (i in elements.indices.reversed()) elements[i]!!.restoreThreadContext(this, values[i])
    } else {
        val element = fold<ThreadContextElement<*>?>(null) { found, element ->
            found ?: element as? ThreadContextElement<*>
        }
        element as ThreadContextElement<Any?>
        element.restoreThreadContext(this, oldState)
    }
}
internal fun CoroutineContext.updateThreadContext(oldState: Any?): Any? {
    var state: Any? = oldState
    // In the counting fold, the first element replaces 0, the second turns it into 2 and the third
    // into 3, while a non-null oldState skips counting.
    if (state == null) state = fold<Any?>(0) { count, element ->
        if (element !is ThreadContextElement<*>) count
        else (count as? Int ?: 1).let { if (it == 0) element else it + 1 }
    }!!
    return when {
        state == 0 -> noThreadElements
        state is Int -> fold(ThreadState(this, state)) { threadState, element ->
            if (element is ThreadContextElement<*>) {
                element as ThreadContextElement<Any?>
                val oldValue = element.updateThreadContext(threadState.context)
                val j = threadState.index
                val values = threadState.values
                values[j] = oldValue
                threadState.index = j + 1
                threadState.elements[j] = element
            }
            threadState
        }
        else -> (state as ThreadContextElement<Any?>).updateThreadContext(this)
    }
}
