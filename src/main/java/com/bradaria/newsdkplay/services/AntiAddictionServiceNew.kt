package com.bradaria.newsdkplay.services

import com.bradaria.newsdkplay.OkHttpWrapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Asks the anti-addiction server for the logged-in player's age. */
class AntiAddictionServiceNew(baseUrl: String,
                              urls: Map<String, String>,
                              private val antiAddictionNewConfig: AntiAddictionNewConfig,
                              initService: InitService,
                              private val loginService: LoginService) : RemoteService(baseUrl, urls) {

    /** The age from the player's real-name record, kept in the config; -1 when the player has none. */
    val userAge: Int
        get() {
            val content = jacksonObjectMapper().writeValueAsString(mapOf("appId" to antiAddictionNewConfig.appId,
                    "bizId" to antiAddictionNewConfig.bizId, "userId" to loginService.getUserId()))
            val data = runBlocking {
                OkHttpWrapper().exchange(baseUrl + urls.getValue(AntiAddictionServiceNewApi.CheckRealNameAuth.name), "POST", content, null)
            }.split("&&")
            antiAddictionNewConfig.userAge = if (data[0] == "200") JSONObject(data[1]).getInt("age") else -1
            return antiAddictionNewConfig.userAge
        }
}
