package com.velnomex.android

import java.net.ServerSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamServerTest {
    @Test
    fun stoppedServerFreesItsPortForTheNextStart() {
        val config = StreamConfig(port = ServerSocket(0).use { it.localPort })
        repeat(20) {
            val server = StreamServer(config)
            server.start({}, { _, _ -> })
            AppHost.await { server.takeIf { it.isRunning } }
            server.stop()
        }
    }
}
