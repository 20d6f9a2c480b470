/*
 * Answers with a JSON result on success, or a code and message.
 */
package com.bradaria.sdkplay.open.callback

import org.json.JSONObject

interface Callback {
    fun succeed(result: JSONObject)
    fun failed(code: String, message: String)
}
