/*
 * Exposes part of an SDKConfig as properties delegated to that config's own properties, so every
 * read and write goes straight to the config given at construction. NewSdkPlay.init sets them
 * afterwards. The codes are strings that the SDK hands to callbacks; SUCCESS is what
 * PayWithUICallback reports on a paid order.
 */
package com.bradaria.newsdkplay.services

import android.app.Activity

/** The SDK's settings, held in the SDKConfig that LocalStorageService.sdkConfig builds, and its status codes. */
class InitService(config: SDKConfig) {
    var activity: Activity? by config::activity
    var clientId: String by config::clientId
    var clientSecret: String by config::clientSecret
    var isSDKInit: Boolean by config::isSDKInit
    var isAntiAddictionEnabled: Boolean by config::isAntiAddictionEnabled
    var SDKLoginHost: String? by config::SDKLoginHost
    var SDKPayHost: String? by config::SDKPayHost
    var SDKRealNameHost: String? by config::SDKRealNameHost
    var SDKAntiAddictionHost: String? by config::SDKAntiAddictionHost

    val SUCCESS = "0"
    val SDK_NOT_INIT = "-1"
    val USER_NOT_LOGIN = "-2"
    val USERRESULT_IS_NULL = "-3"
}
