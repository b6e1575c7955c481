/*
 * Builds a coroutine dispatcher over an asynchronous Handler on the main looper, whose messages
 * Android does not hold back behind synchronization barriers.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

@Volatile
private var choreographer: Choreographer? = null
/**
 * Null if any step of building the handler or the dispatcher throws.
 */
private val mainHandlerContext = runCatching { Looper.getMainLooper().createAsyncHandler().asCoroutineDispatcher() }.getOrNull()
fun Looper.createAsyncHandler(): Handler {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // From API 28 on, Handler.createAsync is reached by reflection, and the static method
        // takes null as its receiver.
        Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, this) as Handler
    } else {
        try {
            val constructor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType,
            )
            // Older releases use the hidden constructor, whose boolean argument marks the handler
            // asynchronous.
            constructor.newInstance(this, null, true) as Handler
        } catch (e: NoSuchMethodException) {
            // Hidden async constructor absent: fall back to an ordinary Handler.
            Handler(this)
        }
    }
}
