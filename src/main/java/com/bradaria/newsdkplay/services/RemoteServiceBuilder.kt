/*
 * Constructs each remote service from a host and a map that links API enum names to endpoint
 * paths. Each host comes from InitService, with a built-in default when it is null. Services look
 * endpoints up by the enum's name string; for example, PayService calls
 * urls.getValue(PayServiceApi.PaymentRecord.name). Every builder returns the base RemoteService
 * type.
 */
package com.bradaria.newsdkplay.services

import com.bradaria.newsdkplay.app.ExceptionHandler
import com.bradaria.sdkplay.activity.SdkActivityManager

class RemoteServiceBuilder {

    fun buildLoginService(
    initService: InitService,
    loginState: LoginServiceState,
    exceptionHandler: ExceptionHandler,
    activityManager: SdkActivityManager
  ): RemoteService {
    val loginUrl = initService.SDKLoginHost ?: "https://login.sdk.example"
    // Map keys are the enum constants' name strings, so renaming a constant changes the key the
    // service must look up. The RebindPhone path keeps a literal {platformId} placeholder.
    val loginUrls = mapOf(LoginServiceApi.Register.name to "/simba-sdk/api/v1/register",
                          LoginServiceApi.Login.name to "/simba-sdk/api/v1/login",
                          LoginServiceApi.RefreshToken.name to "/simba-sdk/api/v1/refresh-tokens",
                          LoginServiceApi.ChangePassword.name to "/simba-sdk/api/v1/change-password",
                          LoginServiceApi.SendVerifyCode.name to "/simba-sdk/api/v1/send-verify-code",
                          LoginServiceApi.CheckVerifyCode.name to "/simba-sdk/api/v1/check-verify-code",
                          LoginServiceApi.RebindPhone.name to "/simba-sdk/api/v1/users/{platformId}/rebind-phone",
                          LoginServiceApi.BindGuestUser.name to "/simba-sdk/api/v1/bind-guest-user")
    return LoginService(loginUrl, loginUrls, initService, loginState, exceptionHandler, activityManager)
  }

  fun buildPayService(
    payConfig: PayConfig,
    initService: InitService,
    loginService: LoginService,
    antiAddictionServiceNew: AntiAddictionServiceNew
  ): RemoteService {
    val payUrl = initService.SDKPayHost ?: "https://pay.sdk.example:7001"
    // Unlike the other entries, PaymentRecord is a complete URL built from the real-name host, not
    // the pay host. PayService passes it straight to OkHttpWrapper.exchange.
    val payUrls = mapOf(PayServiceApi.AlipayPay.name to "/iceapi/v1/pay/alipay",
                        PayServiceApi.WeChatPay.name to "/iceapi/v1/pay/wechat",
                        PayServiceApi.QQPay.name to "/iceapi/v1/pay/qpay",
                        PayServiceApi.QueryOrders.name to "/iceapi/v1/search/order",
                        PayServiceApi.QueryPaid.name to "/iceapi/v1/search/order_paied",
                        PayServiceApi.PaymentRecord.name to (initService.SDKRealNameHost ?: "https://realname.sdk.example") + "/maple/notoken/realname/payment/record")
    // PayService needs an existing LoginService and AntiAddictionServiceNew, so those must be
    // built before this call.
    return PayService(payUrl, payUrls, payConfig, initService, loginService, antiAddictionServiceNew)
  }

  fun buildAntiAddictionService(
    antiAddictionConfig: AntiAddictionConfig,
    initService: InitService,
    loginService: LoginService
  ): RemoteService {
    // Uses the same real-name host and default as the PaymentRecord URL in buildPayService.
    val realNameUrl = initService.SDKRealNameHost ?: "https://realname.sdk.example"
    val realNameUrls = mapOf(AntiAddictionServiceApi.RealNameAuth.name to "/maple/notoken/realname/auth",
                             AntiAddictionServiceApi.RealNameAuthStatus.name to "/maple/notoken/realname/auth/status",
                             AntiAddictionServiceApi.HolidayCheck.name to "/maple/notoken/realname/holiday/check")
    return AntiAddictionService(realNameUrl, realNameUrls, antiAddictionConfig, initService, loginService)
  }

  fun buildAntiAddictionServiceNew(antiAddictionNewConfig: AntiAddictionNewConfig, initService: InitService, loginService: LoginService): RemoteService {
    // The new anti-addiction service has its own host setting, separate from the real-name host
    // above.
    val antiAddictionUrl = initService.SDKAntiAddictionHost ?: "https://anti-addiction.sdk.example"
    val antiAddictionUrls = mapOf(AntiAddictionServiceNewApi.RealNameAuth.name to "/api/v1/authentication/check",
                                  AntiAddictionServiceNewApi.CheckRealNameAuth.name to "/api/v1/authentication",
                                  AntiAddictionServiceNewApi.Heartbeats.name to "/api/v1/heartbeats")
    return AntiAddictionServiceNew(antiAddictionUrl, antiAddictionUrls, antiAddictionNewConfig, initService, loginService)
  }
}
