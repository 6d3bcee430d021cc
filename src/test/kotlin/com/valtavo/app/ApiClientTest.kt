package com.valtavo.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.valtavo.stubs.BackendStub
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    @get:Rule val env = AppEnvironment(device = "dt-premium-pixel")
    /**
     * Lazy, so the client is built after the environment's before() has written the API settings.
     */
    private val api by lazy { ApiClient(env.ctx) }

    // A loopback port with nothing listening on it.
    private fun closedUrl(): String = "http://127.0.0.1:${ServerSocket(0, 1).use { it.localPort }}"

    /**
     * Returns the ApiException the block throws; any other exception propagates, and no exception
     * fails the test.
     */
    private fun expectApiError(block: suspend () -> Unit): ApiException {
        try {
            runBlocking { block() }
        } catch (e: ApiException) {
            return e
        }
        fail("no ApiException")
        // fail already throws; this line only gives the function an ending of type Nothing, so it
        // compiles without a return value.
        throw AssertionError()
    }

    @Test
    fun unreachablePrimaryFallsBackToTheFallbackSetting() {
        // Only the primary is closed; the fallback still points at the environment's backend,
        // which must then serve the request.
        SecureStorage.saveApiUrl(env.ctx, closedUrl())
        val servers = runBlocking { api.getServers() }
        assertTrue(servers.any { it.id == "nl-ams-1" })
        // The fallback's backend recorded the request, so the data came from it.
        assertTrue("GET /api/v1/servers" in env.backend.requests)
    }

    @Test
    fun bothEndpointsUnreachableTellsSo() {
        SecureStorage.saveApiUrl(env.ctx, closedUrl())
        SecureStorage.saveFallbackApiUrl(env.ctx, closedUrl())
        // With both URLs closed, the message is expected to start with the network-error text.
        val e = expectApiError { api.getStatus() }
        assertTrue(e.message!!, e.message!!.startsWith("All API endpoints unreachable: Network error"))
    }

    @Test
    fun unauthorizedFromPrimaryIsNotRetriedOnFallback() {
        val fallback = BackendStub(File("stubs/backend-data.json"), null).also { it.start() }
        try {
            SecureStorage.saveFallbackApiUrl(env.ctx, fallback.url)
            SecureStorage.saveDeviceToken(env.ctx, "unknown-token")
            // The token is unknown, so the primary refuses it; the fallback must see no request at
            // all.
            assertTrue(expectApiError { api.getServers() } is UnauthorizedException)
            assertTrue(fallback.requests.isEmpty())
        } finally {
            fallback.stop()
        }
    }

    @Test
    fun envelopeWithoutSuccessOrDataIsAnError() {
        // The backend's refusal text is what the caller gets.
        assertEquals(
            "Activation code is invalid or already used",
            expectApiError { api.activate("ABCD1234EFGH5678") }.message
        )
        // A success without data is a server error carrying the HTTP code.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers every path with HTTP 200 and an envelope whose success is true but whose data is
        // null.
        server.createContext("/") { exchange ->
            val body = """{"success":true,"data":null,"error":null}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            SecureStorage.saveApiUrl(env.ctx, "http://127.0.0.1:${server.address.port}")
            // The fallback still points at a working backend, yet the error comes back, so this
            // case is not retried there.
            assertEquals("Server error (200)", expectApiError { api.getStatus() }.message)
        } finally {
            // Stops with no grace delay.
            server.stop(0)
        }
    }
}
