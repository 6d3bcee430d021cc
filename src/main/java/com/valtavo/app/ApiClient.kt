/*
 * Wraps the app's JSON backend calls behind suspend methods that each funnel through post, which
 * switches to the IO dispatcher and tries the stored primary URL first. If that attempt fails at
 * the network level, post retries once against a separately stored fallback URL. executeRequest
 * opens the HttpURLConnection, adds the stored device token as a bearer header when auth is set,
 * and writes any body as Gson JSON. It then unwraps the ApiResponse envelope into T or throws
 * ApiException. register and activate store the token they receive, which later authenticated
 * requests read back from SecureStorage.
 */
package com.valtavo.app

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class ApiClient(internal val context: Context) {

    /**
     * One Gson instance serialises request bodies and parses every response envelope.
     */
    internal val gson = Gson()

    /** Fallback API URL — used when primary endpoint is unreachable */
    internal val fallbackApiUrl: String
        get() = SecureStorage.loadFallbackApiUrl(context).trim().trimEnd('/')

    /** SSLSocketFactory that accepts self-signed certificate on fallback */
    internal val fallbackSslContext: javax.net.ssl.SSLContext by lazy {
        val trustAll = object : javax.net.ssl.X509TrustManager {
            override fun checkClientTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = arrayOf()
        }
        javax.net.ssl.SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(trustAll), java.security.SecureRandom())
        }
    }

    internal val baseUrl: String
        get() = SecureStorage.loadApiUrl(context).trim().trimEnd('/')

    /**
     * Fallback is chosen only by the "Network error" message prefix that executeRequest gives to
     * wrapped non-API exceptions, so rewording that text disables the retry. Server-reported
     * errors are rethrown without a retry.
     */
    private suspend inline fun <reified T> post(
        path: String,
        body: Any? = null,
        auth: Boolean = true,
        method: String = "POST"
    ): T = withContext(Dispatchers.IO) {
        // Try primary API URL first, then fallback
        try {
            executeRequest<T>(baseUrl, path, method, body, auth, false)
        } catch (e: ApiException) {
            // A rejected token is rethrown at once rather than retried against the fallback
            // endpoint.
            if (e is UnauthorizedException) {
                throw e
            }
            if (e.message?.startsWith("Network error") == true) {
                // Primary unreachable — try fallback IP
                Log.w("ApiClient", "Primary API failed, trying fallback: ${e.message}")
                try {
                    executeRequest<T>(fallbackApiUrl, path, method, body, auth, true)
                } catch (e2: ApiException) {
                    throw ApiException("All API endpoints unreachable: ${e.message}")
                }
            } else {
                throw e
            }
        }
    }

    private inline fun <reified T> executeRequest(
        targetApiUrl: String,
        path: String,
        method: String,
        body: Any?,
        auth: Boolean,
        isFallback: Boolean
    ): T {
        // Thrown before the try, so its message lacks the "Network error" prefix and a blank
        // primary URL never leads to a fallback attempt.
        if (targetApiUrl.isBlank()) {
            throw ApiException("API URL not configured. Check settings.")
        }
        val connection = (URL("$targetApiUrl$path").openConnection() as HttpURLConnection)
        try {
            connection.apply {
                requestMethod = method
                // Shorter timeouts on the fallback endpoint
                connectTimeout = if (isFallback) 10000 else 15000
                readTimeout = if (isFallback) 10000 else 15000
                // Accept self-signed cert on fallback HTTPS
                if (isFallback && this is HttpsURLConnection) {
                    sslSocketFactory = fallbackSslContext.socketFactory
                    // HostnameVerifier that accepts the fallback IP
                    hostnameVerifier = javax.net.ssl.HostnameVerifier { hostname, _ ->
                        hostname == URL(fallbackApiUrl).host
                    }
                }
            }
            // With no stored token, the request is sent without an Authorization header.
            if (auth) {
                val deviceToken = SecureStorage.loadDeviceToken(context)
                if (deviceToken != null) {
                    connection.setRequestProperty("Authorization", "Bearer $deviceToken")
                }
            }
            // doOutput and the JSON content type are set only when there is a body, so the GET
            // calls send none.
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(gson.toJson(body))
                }
            }
            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null; in that case the text
            // becomes "", and Gson yields a null envelope for it.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader()?.use { it.readText() } ?: ""

            if (code == 401) {
                throw UnauthorizedException()
            }

            // T is reified, so the full generic type is kept; getServers, for example, parses as
            // ApiResponse<List<ServerInfo>>.
            val innerType = object : TypeToken<T>() {}.type
            val responseType = TypeToken.getParameterized(ApiResponse::class.java, innerType).type
            val apiResponse: ApiResponse<T>? = gson.fromJson(responseText, responseType)
            // {"success":true,"data":null} with no error field ends up as "Server error (200)".
            if (apiResponse != null && apiResponse.success && apiResponse.data != null) {
                return apiResponse.data!!
            } else {
                throw ApiException(apiResponse?.error ?: "Server error ($code)")
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("Network error: ${e.message}")
        } finally {
            connection.disconnect()
        }
    }

    // The device token that register and activate return is stored; every later call sends it.
    suspend fun register(): ActivateData = post<ActivateData>(
        path = "/api/v1/register",
        body = null,
        auth = false
    ).also { SecureStorage.saveDeviceToken(context, it.deviceToken) }

    /**
     * The request carries the current token, which is then replaced by the one returned.
     */
    suspend fun activate(configCode: String): ActivateData = post<ActivateData>(
        path = "/api/v1/activate",
        body = mapOf("config_code" to configCode),
        auth = true
    ).also { SecureStorage.saveDeviceToken(context, it.deviceToken) }

    /**
     * The GET endpoints reuse post, overriding only the method and sending no body.
     */
    suspend fun getServers(): List<ServerInfo> = post(path = "/api/v1/servers", method = "GET")

    suspend fun getStatus(): StatusData = post(path = "/api/v1/status", method = "GET")

    suspend fun getMessages(): List<MessageInfo> = post(path = "/api/v1/messages", method = "GET")

    /**
     * Null arguments fall under Gson's default of omitting null fields from the serialised
     * ConnectRequest.
     */
    suspend fun connect(
        serverId: String?,
        preferredProtocol: String? = null,
        excludeServerIds: List<String>? = null
    ): ConnectData = post(
        path = "/api/v1/connect",
        body = ConnectRequest(serverId = serverId, prefer = preferredProtocol, exclude = excludeServerIds)
    )

    suspend fun deactivate(): DeactivateData = post(path = "/api/v1/deactivate")

    suspend fun getAccountLoginToken(): LoginTokenData = post(path = "/api/v1/account/login-token")
}
