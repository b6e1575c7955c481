/*
 * Tests StreamServer's start and stop on a free local port. Stopping must release the port so a
 * new server can bind it. A second start racing the first must not break the server that wins the
 * bind, and a Timber tree watches the server's log lines to order the two start threads.
 */
package com.velnomex.android

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class StreamServerTest {
    @Test
    fun stoppedServerFreesItsPortForTheNextStart() {
        // Opening and closing a socket on port 0 yields a port that was free a moment ago.
        val config = StreamConfig(port = ServerSocket(0).use { it.localPort })
        repeat(20) {
            val server = StreamServer(config)
            // Each start on the same port can only bind if the previous stop released it.
            server.start({}, { _, _ -> })
            AppHost.await { server.takeIf { it.isRunning } }
            server.stop()
        }
    }

    @Test
    fun secondStartBeforeTheBindLeavesTheFirstServerServing() {
        // A start whose thread fails to bind waits until the other one serves before it cleans up.
        var serving = CountDownLatch(1)
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message.startsWith("Stream server started")) serving.countDown()
                // Holds the thread that logged the error for up to one second, until the other
                // start has logged that it serves.
                if (message.startsWith("Stream server error")) serving.await(1, TimeUnit.SECONDS)
            }
        }
        Timber.plant(tree)
        val onFrame = { _: ByteArray -> }
        val onStatus = { _: Boolean, _: Int -> }
        // Most times, not every time, the second start comes before the first one's thread binds.
        repeat(5) {
            // A fresh latch each round; the tree reads the variable, so it sees the new latch.
            serving = CountDownLatch(1)
            val server = StreamServer(StreamConfig(port = ServerSocket(0).use { it.localPort }))
            server.start(onFrame, onStatus)
            server.start(onFrame, onStatus)
            Socket("127.0.0.1", AppHost.await { server.serverSocket?.localPort }).use { client ->
                client.soTimeout = 2000
                AppHost.await { server.takeIf { it.connectedClientCount == 1 } }
                server.sendFrame(byteArrayOf(7))
                assertEquals(7, client.getInputStream().read())
            }
            server.stop()
        }
        Timber.uproot(tree)
    }
}
