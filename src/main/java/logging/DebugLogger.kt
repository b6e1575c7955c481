package logging

import timber.log.Timber

/** The app's logger: hands each call on to Timber, which VirtualCameraApp plants. */
object DebugLogger {
    fun info(message: String) = Timber.i(message)

    fun warn(message: String) = Timber.w(message)

    fun error(throwable: Throwable, message: String) = Timber.e(throwable, message)
}
