package com.bradaria.sdkplay.net

/** Answers a request to the login server with its HTTP status. */
interface Callback<T> {
    fun success(code: String, result: T)
}
