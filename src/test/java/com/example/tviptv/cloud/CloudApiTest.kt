/*
 * Checks the cloud client against CloudStub: the device heartbeat over HTTPS and the series rails.
 * The stub is started and the network marked online before every test.
 */
package com.example.tviptv.cloud

import androidx.test.core.app.ApplicationProvider
import com.example.tviptv.goOnline
import com.example.tviptv.stubs.CloudStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CloudApiTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before fun startStub() {
        CloudStub.start()
        goOnline(ctx)
    }

    @Test fun heartbeatReachesTheCloudOverHttpsAndGetsStats() = runBlocking {
        // BASE_URL must point at the local HTTPS stub, or the heartbeat would go elsewhere.
        assertTrue(IptvCloudConfig.BASE_URL.startsWith("https://127.0.0.1:"))
        // force = true makes the heartbeat go out even if one was recent; the answer must report
        // ok.
        assertEquals(true, DevicePresenceManager.heartbeat(ctx, force = true)?.ok)
    }

    @Test fun seriesRailHoldsTheRailsTitles() = runBlocking {
        val rail = CloudRailRepository.seriesRail(ctx, "top_rated")
        assertEquals(listOf("Breaking Bad", "Friends"), rail.map { it.title })
        assertEquals("CLOUD_SERIES:1396", rail[0].key)
        // An unknown rail name yields an empty list, not an exception.
        assertTrue(CloudRailRepository.seriesRail(ctx, "no_such_rail").isEmpty())
    }
}
