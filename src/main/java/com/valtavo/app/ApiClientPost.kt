/*
 * Sends JSON POST requests for ApiClient and unwraps the ApiResponse envelope into a typed result.
 * post runs on the IO dispatcher and tries baseUrl with a 15-second timeout. On a network failure
 * it retries fallbackApiUrl once, with a 10-second timeout and its own SSL setup. executeRequest
 * performs a single attempt and reports every failure as an ApiException, so post can pick out
 * network errors by their message prefix.
 */
package com.valtavo.app

import android.util.Log

import com.google.gson.reflect.TypeToken

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun <reified T : Any> ApiClient.post(path: String, body: Any?, requiresAuth: Boolean): T? {
    return withContext(Dispatchers.IO) {
        try {
            executeRequest<T>(baseUrl, path, body, requiresAuth, 15000, isFallback = false)
        } catch (e: ApiException) {
            // A 401 is rethrown as is and never retried on the fallback.
            if (e is UnauthorizedException) throw e
            // Only network failures are retried against the fallback endpoint
            if (e.message?.startsWith("Network error") == true) {
                Log.w("ApiClient", "Primary API failed, trying fallback: ${e.message}")
                try {
                    executeRequest<T>(fallbackApiUrl, path, body, requiresAuth, 10000, isFallback = true)
                } catch (e2: ApiException) {
                    // The message carries the primary failure's text, not the fallback's.
                    throw ApiException("All API endpoints unreachable: ${e.message}")
                }
            } else {
                throw e
            }
        }
    }
}

internal inline fun <reified T : Any> ApiClient.executeRequest(baseUrl: String, path: String, body: Any?, requiresAuth: Boolean, timeoutMs: Int, isFallback: Boolean): T? {
        if (baseUrl.isBlank()) {
            throw ApiException("API URL not configured. Check settings.")
        }

        val url = URL("$baseUrl$path")
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs

            // Only HTTPS fallback connections get the custom socket factory and host check.
            if (isFallback && connection is HttpsURLConnection) {
                connection.sslSocketFactory = fallbackSslContext.socketFactory
                // The fallback endpoint is addressed by IP, so accept only that host
                connection.hostnameVerifier = HostnameVerifier { hostname, _ -> hostname == URL(fallbackApiUrl).host }
            }

            if (requiresAuth) {
                // With no stored token the request still goes out, just without an Authorization
                // header.
                val token = SecureStorage.loadDeviceToken(context)
                if (token != null) {
                    connection.setRequestProperty("Authorization", "Bearer $token")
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
            // errorStream can be null, and then the response text is an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader()?.use { it.readText() } ?: ""

            if (code == 401) {
                throw UnauthorizedException()
            }

            // Reified T lets the TypeToken capture the full type, so T = List<String> parses as
            // ApiResponse<List<String>>.
            val dataType = object : TypeToken<T>() {}.type
            val type = TypeToken.getParameterized(ApiResponse::class.java, dataType).type
            // Gson returns null for empty text, so a 500 with no body ends as "Server error
            // (500)".
            val apiResponse: ApiResponse<T>? = gson.fromJson(responseText, type)

            if (apiResponse == null || !apiResponse.success || apiResponse.data == null) {
                throw ApiException(apiResponse?.error ?: "Server error ($code)")
            }

            return apiResponse.data

        } catch (e: ApiException) {
            // Rethrown untouched so the catch below doesn't relabel it as a network error.
            throw e
        } catch (e: Exception) {
            // Timeouts, I/O failures and JSON parse errors all land here, and their prefix makes
            // post try the fallback.
            throw ApiException("Network error: ${e.message}")
        } finally {
            connection.disconnect()
        }
}
