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

data class ConnectData(
    val id: String?,
    val status: String?,
    val uuid: String?,
    val reality: RealityConfig?
)

data class RealityConfig(
    val port: Int?,
    val serverName: String?,
    val includeHysteria: Boolean?,
    val hysteriaPort: Int?
)

data class StatusData(
    val status: String?,
    val deviceUsername: String?,
    val uuid: String?,
    val usedTrafficBytes: Long?,
    val dataLimitBytes: Long?,
    val lifetimeUsedBytes: Long?,
    val onlineCount: Int?,
    val socksCredentials: SocksCredentials?
)

class ApiClient(private val context: Context) {

    private val gson = Gson()

    /** Fallback API URL — used when primary endpoint is unreachable */
    private val fallbackApiUrl = "https://203.0.113.10:8443"

    /** SSLSocketFactory that accepts self-signed certificate on fallback */
    private val fallbackSslContext: javax.net.ssl.SSLContext by lazy {
        val trustAll = object : javax.net.ssl.X509TrustManager {
            override fun checkClientTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out java.security.cert.X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = arrayOf()
        }
        javax.net.ssl.SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(trustAll), java.security.SecureRandom())
        }
    }

    private val baseUrl: String
        get() = BuildConfig.API_URL.trim().trimEnd('/')

    private suspend inline fun <reified T> post(
        path: String,
        body: Any? = null,
        auth: Boolean = true
    ): T = withContext(Dispatchers.IO) {
        val method = "POST"
        // Try primary API URL first, then fallback
        try {
            executeRequest<T>(baseUrl, path, method, body, auth, false)
        } catch (e: ApiException) {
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
                        hostname == "203.0.113.10"
                    }
                }
            }
            if (auth) {
                val deviceToken = SecureStorage.loadDeviceToken(context)
                if (deviceToken != null) {
                    connection.setRequestProperty("Authorization", "Bearer $deviceToken")
                }
            }
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(gson.toJson(body))
                }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader()?.use { it.readText() } ?: ""

            if (code == 401) {
                throw UnauthorizedException()
            }

            val innerType = object : TypeToken<T>() {}.type
            val responseType = TypeToken.getParameterized(ApiResponse::class.java, innerType).type
            val apiResponse: ApiResponse<T>? = gson.fromJson(responseText, responseType)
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

    suspend fun register(): ActivateData = post(
        path = "/api/v1/register",
        body = null,
        auth = false
    )

    suspend fun activate(configCode: String): ActivateData = post(
        path = "/api/v1/activate",
        body = mapOf("config_code" to configCode),
        auth = true
    )
}
