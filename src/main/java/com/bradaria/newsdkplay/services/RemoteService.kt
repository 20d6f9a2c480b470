package com.bradaria.newsdkplay.services

/** A backend's host and the paths of its calls, keyed by the names of its Api enum. */
open class RemoteService(val baseUrl: String, val urls: Map<String, String>)

enum class LoginServiceApi { Register, Login, RefreshToken, ChangePassword, SendVerifyCode, CheckVerifyCode, RebindPhone, BindGuestUser }

enum class PayServiceApi { AlipayPay, WeChatPay, QQPay, QueryOrders, QueryPaid, PaymentRecord }

enum class AntiAddictionServiceApi { RealNameAuth, RealNameAuthStatus, HolidayCheck }

enum class AntiAddictionServiceNewApi { RealNameAuth, CheckRealNameAuth, Heartbeats }
