/*
 * Runs one blocking OkHttp call on the IO dispatcher, so callers suspend instead of blocking their
 * thread. It packs the status and body into one string that callers split on "&&".
 */
package com.bradaria.newsdkplay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends a JSON body off the main thread and answers "<HTTP status>&&<response body>". */
class OkHttpWrapper {
    suspend fun exchange(url: String, method: String, body: String, headers: Headers?): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url)
                .method(method, body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        if (headers != null) request.headers(headers)
        // use closes the response after the body has been read into the string, e.g. "200&&{...}".
        client.newCall(request.build()).execute().use { "${it.code}&&${it.body!!.string()}" }
    }

    companion object {
        /**
         * One client in the companion is shared by every OkHttpWrapper instance.
         */
        private val client = OkHttpClient()
    }
}
