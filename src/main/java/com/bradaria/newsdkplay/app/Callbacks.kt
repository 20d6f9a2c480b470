package com.bradaria.newsdkplay.app

import com.bradaria.newsdkplay.services.HolidayResult
import com.bradaria.newsdkplay.services.TokenResult
import com.bradaria.newsdkplay.services.UserResult

/** Interfaces that the game implements and hands to the SDK. */
interface LoginCallback {
    fun success(code: String, userResult: UserResult)
    fun fail(code: String, message: String)
}

interface PayCallback {
    fun success(code: String, orderId: String)
    fun fail(code: String, message: String)
}

interface RealNameAuthCallback {
    fun success(isRealName: Boolean, age: Int)
    fun fail(code: String, message: String)
}

interface HolidayCheckCallback {
    fun success(holidayResult: HolidayResult)
    fun fail(code: String, message: String)
}

interface GetNewTokenCallBack {
    fun success(tokenResult: TokenResult)
    fun fail(code: String, message: String)
}

/** Kept by bindGuestUser for the game; the bound account's login goes to the LoginCallback. */
interface BindGuestCallback

interface ExceptionHandler {
    fun handle(ex: Exception)
}
