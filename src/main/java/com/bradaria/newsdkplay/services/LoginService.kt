/*
 * Runs the SDK's account flows against a remote login service: showing or skipping the login
 * screen, auto-login, registration, guest binding, token refresh, verification codes, phone
 * rebinding and password change. Each network call builds a Jackson JSON body or an OkHttp query
 * URL, sends it through OkHttpWrapper.exchange inside runBlocking, and splits the returned string
 * on "&&": the part before is compared with "200" as the status, and the part after is parsed as a
 * JSON body. Every result is written into the shared LoginServiceState, which also holds the
 * caller's LoginCallback. Successful flows usually end in login, which fills the state and passes
 * a UserResult to loginSuccess. Failures are reported through setErrorMessage or through toasts.
 * loginCallback must be stored, by loginWithUI or switchAccount, before a flow reaches
 * loginSuccess, because that path dereferences it with !!.
 */
package com.bradaria.newsdkplay.services

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.bradaria.newsdkplay.OkHttpWrapper
import com.bradaria.newsdkplay.app.BindGuestCallback
import com.bradaria.newsdkplay.app.ExceptionHandler
import com.bradaria.newsdkplay.app.GetNewTokenCallBack
import com.bradaria.newsdkplay.app.LoginCallback
import com.bradaria.sdkplay.activity.BindGuestActivity
import com.bradaria.sdkplay.activity.LoginActivity
import com.bradaria.sdkplay.activity.ModifyBindEnsureActivity
import com.bradaria.sdkplay.activity.SdkActivityManager
import com.bradaria.sdkplay.net.Callback
import com.bradaria.sdkplay.view.LoadingDialog
import com.bradaria.sdkplay.view.SwitchAccountDialog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * Relative endpoint paths come from urls, keyed by LoginServiceApi constant names and appended to
 * baseUrl. urls.getValue throws NoSuchElementException when a key is absent. Session data does not
 * live in this class: every method reads and writes loginState, so other components that hold the
 * same LoginServiceState see the changes at once.
 */
class LoginService(baseUrl: String, urls: Map<String, String>,
                   val initService: InitService, val loginState: LoginServiceState , private val exceptionHandler: ExceptionHandler ,private val activityManager: SdkActivityManager) : RemoteService(baseUrl, urls) {

    //登陆UI与验证码----------------------------------------------------------
    ///登陆接口，将显示登陆界面
    public fun loginWithUI(activity: Activity, loginCallback: LoginCallback) {
        // When the SDK is not initialised, the callback fails at once and nothing is stored, so a
        // later loginSuccess still sees the earlier callback.
        if (!initService.isSDKInit) {
            loginCallback.fail(initService.SDK_NOT_INIT, "SDK没有完成初始化")
            return
        }

        //如果用户没有自动登陆，则回调函数先保存，登陆时再使用
        loginState.loginCallback = loginCallback
        //第三方登陆不需要输入手机号和密码，自动登陆。第三方成功回调函数里保存第三方id
        if (loginState.isThirdPartLogin) {
            // Third-party login skips credential entry entirely. It reuses the stored userId and
            // goes straight to a token refresh.
            LoadingDialog.show(activity,"正在登录")
            //isThirdPartLogin或者isAutoLogin这两个变量，都可以作为判断是否自动登陆的标志
            loginState.isAutoLogin  = true
            // Setting isAutoLogin before this call makes loginSuccess open the two-second "click
            // to switch" window instead of reporting success immediately.
            thirdPartLoginSuccess(loginState.userId)
            return
        }
        // Auto-login is attempted only when both the saved user name and the saved password are
        // non-empty. login stores both after every successful sign-in.
        var userNameTemp = loginState.userName
        var userPasswordTemp = loginState.userPassword
        //如果本地保存了账号和密码，则自动登陆，否则显示登陆的UI
        if (userNameTemp != "" && userPasswordTemp != "") {
            LoadingDialog.show(activity,"正在登录")
            //isThirdPartLogin或者isAutoLogin这两个变量，都可以作为判断是否自动登陆的标志
            loginState.isAutoLogin  = true
            //执行自动化登陆的代码
            try { login(userNameTemp , userPasswordTemp) }
            catch (ex: Exception) { exceptionHandler.handle(ex) }
        } else {
            //没有保存的账号，显示登陆界面
            var intent = Intent(initService.activity, LoginActivity::class.java)
            // Opens the screen from initService.activity, not from the activity argument. The !!
            // throws if no activity has been recorded.
            initService.activity!!.startActivity(intent)
        }
    }

    ///显示登陆的UI用于切到不同的账号
    public fun switchAccount(activity: Activity, loginCallback: LoginCallback) {
        if (!initService.isSDKInit) {
            loginCallback.fail(initService.SDK_NOT_INIT, "SDK没有完成初始化")
            return
        }
        loginState.loginCallback = loginCallback
        // Unlike loginWithUI, this always shows the login screen, even when credentials are saved,
        // so the user can enter a different account.
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    ///绑定游客账号
    public fun bindGuestUser(activity: Activity, bindGuestCallback: BindGuestCallback) {
        // Stores the callback so it can be fetched later through getBindGuestCallback. There is no
        // SDK-initialised check here.
        loginState.bindGuestCallback = bindGuestCallback
        var intent = Intent()
        intent.setClass(activity, BindGuestActivity::class.java)
        initService.activity!!.startActivity(intent)
    }

    ///游客绑定新用户
    public fun guestBindRegister(phoneNumber: String, password: String, verifyCode: String) {
        // The current guest's deviceId travels with the new phone credentials, and the
        // verification code is sent under "payload".
        var parameters = mapOf<String, String>("deviceId" to loginState.deviceId,
                "source" to "Simba", "platformId" to phoneNumber, "password" to password,
                "appId" to initService.clientId, "payload" to verifyCode
        )
        var message = jacksonObjectMapper().writeValueAsString(parameters)
        // This endpoint is authenticated with the current access token. An expired token produces
        // the -1001/-1002 branches below.
        var headers = mapOf<String, String>("Authorization" to "Bearer ${loginState.sdkAccessToken}").toHeaders()

        runBlocking {
            var httpWrapper = OkHttpWrapper()
            var result : String = httpWrapper.exchange(baseUrl + urls.getValue(LoginServiceApi.BindGuestUser.name), "POST",
                    message, headers)
            // The status is taken from the text before the first "&&"; any value other than "200"
            // goes to the error branch.
            var responseCode = result.split("&&")[0]
            // After a successful bind, the session is switched to the phone account by logging in
            // with the new phone number and password under the "Simba" source.
            if(responseCode == "200"){
                loginState.loginSource = "Simba"
                LoadingDialog.show(initService.activity,"正在登录")
              login(phoneNumber,password)
            }else{
                // Error bodies are parsed only on failure. A body without "code" shows no toast
                // but still closes the loading dialog below.
                var resonseBody = JSONObject(result.split("&&")[1])
                if (resonseBody.has("code")) {
                        var errorCode = resonseBody.getString("code")
                        // Each known code is mapped to a toast posted with runOnUiThread. An
                        // unlisted code falls through silently.
                        when (errorCode) {
                            "10001" -> initService.activity!!.runOnUiThread(Runnable {
                                Toast.makeText(initService.activity, "手机号已被使用",
                                        Toast.LENGTH_SHORT).show()
                            })
                            "10003" -> initService.activity!!.runOnUiThread(Runnable {
                                Toast.makeText(initService.activity, "验证码错误或失效",
                                        Toast.LENGTH_SHORT).show()
                            })
                            "10005" -> initService.activity!!.runOnUiThread(Runnable {
                                Toast.makeText(initService.activity, "接口请求出错",
                                        Toast.LENGTH_SHORT).show()
                            })
                            "10004" -> initService.activity!!.runOnUiThread(Runnable {
                                Toast.makeText(initService.activity, "签名验证失败，请重试",
                                        Toast.LENGTH_SHORT).show()
                            })
                            "-1001"->{
                                // For -1001 and -1002, the tokens are refreshed and the user is
                                // asked to retry. The bind request itself is not repeated.
                                getNewToken(loginState.sdkRefreshToken)
                                initService.activity!!.runOnUiThread(Runnable {Toast.makeText(initService.activity,"请求过程中存在异常错误，请重试",
                                        Toast.LENGTH_SHORT).show()})
                            }
                            "-1002"->{
                                getNewToken(loginState.sdkRefreshToken)
                                initService.activity!!.runOnUiThread(Runnable {Toast.makeText(initService.activity,"请求过程中存在异常错误，请重试",
                                        Toast.LENGTH_SHORT).show()})
                            }
                        }
                }
                // Closes the loading dialog on every failure outcome, whether or not the code
                // matched.
                LoadingDialog.close()

            }
        }
    }
    /**
     * Marks the session as logged in as a third-party user and closes the SDK activities. Tokens
     * are then refreshed before success is reported.
     */
    public fun thirdPartLoginSuccess(openId: String) {
        loginState.isLogined = true
        loginState.userId = openId
        loginState.isThirdPartLogin = true
        activityManager.finishAllActivity(mapOf("loginServiceState" to loginState))
        // getNewRefreshToken already writes the refreshed token into loginState and returns that
        // same value. On failure it returns an empty string, after clearing the token and opening
        // LoginActivity.
        loginState.sdkRefreshToken = getNewRefreshToken(loginState.sdkRefreshToken)

        // Success is reported only when the refresh produced a token; otherwise the user is left
        // on the login screen that was just opened.
        if (loginState.sdkRefreshToken != "") {
            // Builds the same UserResult that createUserResult would produce from the refreshed
            // state.
            var userResult = UserResult(loginState.userId, loginState.subject, loginState.loginSource,
                    loginState.sdkAccessToken, loginState.sdkRefreshToken, loginState.sdkServiceTokens)
            loginSuccess(userResult)
        }
    }
    ///注册接口
    public fun register(phoneNumber: String, password: String, verifyCode: String) {
        // Registration uses the fixed "Simba" source and, unlike the guest-binding call, sends no
        // deviceId or Authorization header.
        var parameters = mapOf("source" to "Simba",
                "platformId" to phoneNumber, "password" to password, "payload" to verifyCode,
                "appId" to this.initService.clientId)
        var message = jacksonObjectMapper().writeValueAsString(parameters)
        runBlocking {
            val httpWrapper = OkHttpWrapper()
            val result = httpWrapper.exchange(baseUrl + urls.getValue(LoginServiceApi.Register.name),
                    "POST", message, null)

            // The body is parsed before the status is checked, so even error responses must carry
            // a JSON object after "&&".
            val resonseBody = JSONObject(result.split("&&")[1])
            // A response counts as a failure if either the body contains "code" or the status is
            // not "200". A 200 response whose body carries a code is therefore still treated as an
            // error.
            if (resonseBody.has("code") || result.split("&&")[0] != "200") {
                // When the body has no "code", the HTTP status becomes the error code. For
                // example, status "500" with body {} yields errorCode "500", which falls to the
                // generic registration-failed message.
                var errorCode = resonseBody.optString("code", result.split("&&")[0])
                when (errorCode) {
                    "10001" -> setErrorMessage(errorCode, "手机号已被使用")
                    "10003" -> setErrorMessage(errorCode, "验证码错误或失效")
                    else -> setErrorMessage(errorCode, "注册失败")
                }
            } else {
                //注册成功在登录界面改成登陆的状态
                loginState.loginSource = "Simba"
                // The loading dialog is shown before the automatic login because login's success
                // path closes it in loginSuccess.
                LoadingDialog.show(initService.activity,"正在登录")
                login(phoneNumber,password)
            }
        }
    }
    ///游客注册接口
    public fun guestRegister(userName: String, password: String) {
        // Unlike register, the source comes from the current loginState.loginSource, and no
        // verification code is sent. Both methods use the same Register endpoint.
        var parameters = mapOf("source" to loginState.loginSource,
                "platformId" to userName, "password" to password,
                "appId" to this.initService.clientId
        )
        var message = jacksonObjectMapper().writeValueAsString(parameters)
        runBlocking {
            val httpWrapper = OkHttpWrapper()
            val result = httpWrapper.exchange(baseUrl + urls.getValue(LoginServiceApi.Register.name),
                    "POST", message, null)
            // The same failure rule and status fallback apply as in register. Here, though, errors
            // are shown as toasts and are not passed to the login callback.
            val resonseBody = JSONObject(result.split("&&")[1])
            if (resonseBody.has("code") || result.split("&&")[0] != "200") {
                var errorCode = resonseBody.optString("code", result.split("&&")[0])
                initService.activity!!.runOnUiThread(Runnable { when (errorCode) {
                    "10001" -> Toast.makeText(initService.activity ,
                            "手机号已被使用", Toast.LENGTH_SHORT).show()
                    "10002" -> Toast.makeText(initService.activity ,
                            "验证失败：用户不存在", Toast.LENGTH_SHORT).show()
                    "10003" -> Toast.makeText(initService.activity ,
                    "校验失败：验证码错误或失效，请重新获取" , Toast.LENGTH_SHORT).show()
                    else -> Toast.makeText(initService.activity , "注册失败", Toast.LENGTH_SHORT).show()
                }})

            } else {
                // Success closes any open loading dialog before logging in with the newly created
                // credentials.
                LoadingDialog.close()
                login(userName , password)
            }
        }
    }

    public fun login(userName: String, password: String) {
        // Tourist mode is inferred purely from the user name. For example, "guest_42" sets it to
        // true, and "13800000000" sets it to false.
        loginState.isTouristMode = userName.contains("guest")
        var parameters = mapOf(
                "source" to loginState.loginSource ,
                "platformId" to userName,
                "password" to password,
                "appId" to this.initService.clientId)

        var message = jacksonObjectMapper().writeValueAsString(parameters)
        runBlocking {
            val httpWrapper = OkHttpWrapper()
            val result = httpWrapper.exchange(baseUrl + urls.getValue(LoginServiceApi.Login.name),
                    "POST", message, null)
            val resonseBody = JSONObject(result.split("&&")[1])
            // A response with a "code" field, or any non-200 status, is a failure. optString falls
            // back to the status text, for example "401" when the body is {}.
            if (resonseBody.has("code") || result.split("&&")[0] != "200") {
                var errorCode = resonseBody.optString("code", result.split("&&")[0])
                // For 10002, the callback is failed and the login screen is reopened, so a failed
                // auto-login with stale saved credentials lands the user on manual entry.
                if (errorCode == "10002") {
                    setErrorMessage(errorCode, "账号密码不匹配")
                    var intent = Intent(initService.activity, LoginActivity::class.java)
                    initService.activity!!.startActivity(intent)
                } else {
                    setErrorMessage(errorCode, "登录失败")
                }
            } else {
                // The success body must contain subject, refreshToken, accessToken, serviceTokens
                // and payload. Any missing field makes getString throw a JSONException.
                val subject = resonseBody.getString("subject")
                val refreshToken = resonseBody.getString("refreshToken")
                val accessToken = resonseBody.getString("accessToken")
                // serviceTokens is parsed and serialised again, so it must hold a JSON object. The
                // stored value is that object's compact text.
                val serviceTokens = JSONObject(resonseBody.getString("serviceTokens")).toString()
                val payloadObj = JSONObject(resonseBody.getString("payload"))
                // The stored deviceId is replaced only when the server returns one; otherwise the
                // previous value is kept.
                if(payloadObj.has("deviceId")){
                    loginState.deviceId = payloadObj.getString("deviceId")
                }
                // userId is the second "_"-separated segment of subject. For example,
                // "app_12345_x" gives "12345". A subject with no underscore throws
                // IndexOutOfBoundsException.
                loginState.userId = subject.split("_")[1]
                loginState.subject = subject
                loginState.sdkRefreshToken = refreshToken
                loginState.sdkAccessToken = accessToken
                loginState.sdkServiceTokens = serviceTokens
                // Saving the user name and password here is what lets the next loginWithUI call
                // log in automatically.
                loginState.userName = userName
                loginState.userPassword = password
                // oldPhone starts as the login name; rebindPhoneNumber later replaces it with the
                // new number.
                loginState.oldPhone = userName
                loginState.isThirdPartLogin = false
                loginState.isLogined = true
                // Closes the SDK activities and passes them the updated state before the callback
                // fires.
                activityManager.finishAllActivity(mapOf("loginServiceState" to loginState))
                loginSuccess(createUserResult())
            }
        }
    }

    /**
     * Refreshes tokens silently. On a non-200 status the state is left unchanged, and nothing is
     * reported to the user or to a callback.
     */
    private fun getNewToken(refreshToken: String) {
        var parameters = mapOf("refreshToken" to refreshToken, "appId" to this.initService.clientId)
        var message = jacksonObjectMapper().writeValueAsString(parameters)
        runBlocking {
            val httpWrapper = OkHttpWrapper()
            val result = httpWrapper.exchange(baseUrl + urls.getValue(LoginServiceApi.RefreshToken.name),
                    "POST", message, null)
            val resonseBody = JSONObject(result.split("&&")[1])
            val responseCode = result.split("&&")[0]
            if(responseCode == "200") {
                val refreshToken = resonseBody.getString("refreshToken")
                val accessToken = resonseBody.getString("accessToken")
                val serviceTokens = JSONObject(resonseBody.getString("serviceTokens")).toString()
                loginState.sdkRefreshToken = refreshToken
                loginState.sdkAccessToken = accessToken
                loginState.sdkServiceTokens = serviceTokens
            }
        }
    }
    /**
     * Public variant of the refresh. It also closes SDK activities on success. On failure it
     * passes the status and the raw error body to the callback.
     */
    public  fun getNewToken(refreshToken: String, callback: GetNewTokenCallBack) {
        var parameters = mapOf("refreshToken" to refreshToken, "appId" to this.initService.clientId)
        var message = jacksonObjectMapper().writeValueAsString(parameters)
        runBlocking {
            val httpWrapper = OkHttpWrapper()
            val result = httpWrapper.exchange(baseUrl + urls.getValue(LoginServiceApi.RefreshToken.name),
                    "POST", message, null)
            val resonseBody = JSONObject(result.split("&&")[1])
            val responseCode = result.split("&&")[0]
            if(responseCode == "200") {
                val refreshToken = resonseBody.getString("refreshToken")
                val accessToken = resonseBody.getString("accessToken")
                val serviceTokens = JSONObject(resonseBody.getString("serviceTokens")).toString()
                loginState.sdkRefreshToken = refreshToken
                loginState.sdkAccessToken = accessToken
                loginState.sdkServiceTokens = serviceTokens
                activityManager.finishAllActivity(mapOf("loginServiceState" to loginState))
                // TokenResult is built from loginState after the update, so it carries the new
                // tokens together with the existing subject.
                callback.success(TokenResult(
                        loginState.subject, loginState.sdkAccessToken,
                        loginState.sdkRefreshToken,loginState.sdkServiceTokens))
            }else{
                callback.fail(responseCode , result.split("&&")[1])
            }
        }
    }
    /**
     * Refreshes tokens and returns loginState.sdkRefreshToken afterwards: the new token on
     * success, or an empty string after a failed refresh.
     */
    private fun getNewRefreshToken(refreshToken : String) : String{
        var parameters = mapOf("refreshToken" to refreshToken, "appId" to this.initService.clientId)
        var message = jacksonObjectMapper().writeValueAsString(parameters)
        runBlocking {
            val httpWrapper = OkHttpWrapper()
            val result = httpWrapper.exchange(baseUrl + urls.getValue(LoginServiceApi.RefreshToken.name),
                    "POST", message, null)
            val resonseBody = JSONObject(result.split("&&")[1])
            val responseCode = result.split("&&")[0]
            if (responseCode =="200") {
                val refreshToken = resonseBody.getString("refreshToken")
                val accessToken = resonseBody.getString("accessToken")
                val serviceTokens = JSONObject(resonseBody.getString("serviceTokens")).toString()
                loginState.sdkRefreshToken = refreshToken
                loginState.sdkAccessToken = accessToken
                loginState.sdkServiceTokens = serviceTokens
                activityManager.finishAllActivity(mapOf("loginServiceState" to loginState))
            }else{
                // Clearing the token here is what signals failure to thirdPartLoginSuccess. The
                // user is then told the login has expired and sent to the login screen.
                loginState.sdkRefreshToken = ""
                Toast.makeText(initService.activity, "登录过期，请重新登陆", Toast.LENGTH_SHORT).show()
                var intent =  Intent(initService.activity,LoginActivity::class.java)
                initService.activity!!.startActivity(intent)
            }
        }
        return  loginState.sdkRefreshToken
    }
    //输入手机号后发送验证码
    public fun sendVerifyCode(phoneNumber: String, callback: Callback<Any>) {
        // toHttpUrlOrNull returns null for an unparseable URL, and the !! turns that into a
        // NullPointerException.
        runBlocking {
            val url = (baseUrl +
                    urls.getValue(LoginServiceApi.SendVerifyCode.name)).toHttpUrlOrNull()!!
            val httpUrl = url.newBuilder()
            httpUrl.addQueryParameter(name = "phoneNumber", value = phoneNumber)
            val httpWrapper = OkHttpWrapper()
            // The phone number travels only as a query parameter; the JSON body is an empty
            // object.
            val result = httpWrapper.exchange(httpUrl.build().toString(),
                    "POST", "{}", null)
            // ui thread
            val code = result.split("&&")[0]
            // Only the status text reaches the callback, and always through success; the caller
            // must compare it with "200" itself. The message argument is always empty.
            initService.activity!!.runOnUiThread(Runnable { callback.success(code, "") })
        }
    }

    //验证接口，老手机解绑
    public fun checkVerifyCode(phoneNumber: String, verifyCode: String, activity:Activity) {
        // First step of changing the bound phone: it proves ownership of the old number before
        // ModifyBindEnsureActivity asks for the new one.
        runBlocking {
            val url = (baseUrl +
                    urls.getValue(LoginServiceApi.CheckVerifyCode.name)).toHttpUrlOrNull()!!
            val httpUrl = url.newBuilder()
            httpUrl.addQueryParameter("phoneNumber" , phoneNumber)
            httpUrl.addQueryParameter("verifyCode" , verifyCode)

            var headers = mapOf<String , String>("Authorization" to
                    "Bearer ${loginState.sdkAccessToken}").toHeaders()
            val httpWrapper = OkHttpWrapper()
            val result = httpWrapper.exchange( httpUrl.build().toString(),
                    "POST", "{}" , headers)
            val responseCode = result.split("&&")[0]
            if (responseCode == "200") {
                // The verified old code is kept in loginState.oldCode so the next screen can read
                // it through getOldCode when it calls rebindPhoneNumber.
                loginState.oldCode = verifyCode
                loginState.isClickVer = false
                var intent = Intent(activity, ModifyBindEnsureActivity::class.java)
                activity.startActivity(intent)
            }else{
                val resonseBody = JSONObject(result.split("&&")[1])
                if (resonseBody.has("code")) {
                    var errorCode = resonseBody.getString("code")
                    when (errorCode) {
                        "10001" -> setErrorMessage(errorCode, "校验失败：用户不存在")
                        "10002" -> setErrorMessage(errorCode, "校验失败：手机号已被使用")
                        "10003" -> setErrorMessage(errorCode, "校验失败：验证码错误或失效，请重新获取")
                        "-1001"->{
                            // For -1001 and -1002, tokens are refreshed and the user is asked to
                            // retry. The check itself is not re-sent.
                            getNewToken(loginState.sdkRefreshToken)
                            setErrorMessage(errorCode,"校验失败，请重试")
                        }
                        "-1002"->{
                            getNewToken(loginState.sdkRefreshToken)
                            setErrorMessage(errorCode,"校验失败，请重试")
                        }
                    }
                }
            }
        }
    }
    //再次输入手机号，旧手机老验证码，新手机新验证码
    public fun rebindPhoneNumber(oldVerifyCode: String, newVerifyCode: String, newPhoneNumber: String) {
        // Second step of the rebind. It needs the old code from checkVerifyCode plus a code sent
        // to the new number.
        runBlocking {
            // The path template's {platformId} placeholder is filled with the current userId,
            // which login derives from subject.
            var rebindPhoneUrl = urls.getValue(LoginServiceApi.RebindPhone.name)
                    .replace("{platformId}" , loginState.userId)

            val url = (baseUrl + rebindPhoneUrl).toHttpUrlOrNull()!!
            val httpUrl = url.newBuilder()
            httpUrl.addQueryParameter("oldVerifyCode" , oldVerifyCode)
            httpUrl.addQueryParameter("newVerifyCode" , newVerifyCode)
            httpUrl.addQueryParameter("newPhoneNumber" , newPhoneNumber)

            var headers = mapOf<String , String>("Authorization" to
                    "Bearer ${loginState.sdkAccessToken}").toHeaders()
            val httpWrapper = OkHttpWrapper()
            val result = httpWrapper.exchange(httpUrl.build().toString(),
                    "POST", "{}" , headers)
            val responseCode = result.split("&&")[0]
            if (responseCode == "200") {
                // oldPhone and userName both become the new number, while userPassword is
                // unchanged, so a later auto-login uses the new phone with the existing password.
                loginState.oldPhone        = newPhoneNumber
                loginState.oldCode         = ""
                //重新赋值
                loginState.userName        = newPhoneNumber

                // Toast.makeText is called directly here, not through runOnUiThread as elsewhere
                // in this class.
                Toast.makeText(initService.activity, "换绑成功", Toast.LENGTH_SHORT).show()
                activityManager.finishAllActivity(mapOf("loginServiceState" to loginState))
            }else{
                val resonseBody = JSONObject(result.split("&&")[1])
                if (resonseBody.has("code")) {
                    var errorCode = resonseBody.getString("code")
                    when (errorCode) {
                        "10001" -> setErrorMessage(errorCode, "校验失败：用户不存在")
                        "10002" -> setErrorMessage(errorCode, "校验失败：手机号已被使用")
                        "10003" -> setErrorMessage(errorCode, "校验失败：验证码错误或失效，请重新获取")
                        "-1001"->{
                            getNewToken(loginState.sdkRefreshToken)
                            setErrorMessage(errorCode,"校验失败，请重试")
                        }
                        "-1002"->{
                            getNewToken(loginState.sdkRefreshToken)
                            setErrorMessage(errorCode,"校验失败，请重试")
                        }
                    }
                }
            }
        }
    }

    ///修改密码
    public fun changePassword(phoneNumber: String, newPassword: String, verifyCode: String) {
        // The phone number and verification code go in the query string, while the new password
        // goes in the JSON body.
        runBlocking {
            val url = (baseUrl +
                    urls.getValue(LoginServiceApi.ChangePassword.name)).toHttpUrlOrNull()!!
            val httpUrl = url.newBuilder()
            httpUrl.addQueryParameter("phoneNumber" ,phoneNumber)
            httpUrl.addQueryParameter("verifyCode" , verifyCode)
            val httpWrapper = OkHttpWrapper()
            val result = httpWrapper.exchange( httpUrl.build().toString(),
                    "POST", jacksonObjectMapper().writeValueAsString(mapOf("newPassword" to newPassword)), null)
            val responseCode = result.split("&&")[0]
            if (responseCode == "200") {
                initService.activity!!.runOnUiThread(Runnable {
                    Toast.makeText(initService.activity, "更改密码成功", Toast.LENGTH_SHORT).show()
                })
                // The saved credentials and source are updated first, so the re-login below and
                // any later auto-login both use the new password.
                loginState.userName = phoneNumber
                loginState.userPassword = newPassword
                loginState.loginSource = "Simba"
                login(phoneNumber,newPassword)
            }else{
                val resonseBody = JSONObject(result.split("&&")[1])
                if (resonseBody.has("code")) {
                    var errorCode = resonseBody.getString("code")
                    when (errorCode) {
                        "10001" -> setErrorMessage(errorCode, "校验失败：用户不存在")
                        "10002" -> setErrorMessage(errorCode, "校验失败：手机号已被使用")
                        "10003" -> setErrorMessage(errorCode, "校验失败：验证码错误或失效，请重新获取")
                    }
                }
            }
        }
    }
    //错误信息通过登陆回调返回
    private fun setErrorMessage(errorCode:String, errorMessage:String) {
        // Uses a safe call, so when no activity is recorded, neither the callback nor the dialog
        // close runs. A null loginCallback only skips the callback.
        initService.activity?.runOnUiThread{
            if (loginState.loginCallback != null) loginState.loginCallback!!.fail(errorCode, errorMessage)
            LoadingDialog.close()
        }
    }
    //登陆成功的回调
    private fun createUserResult(): UserResult {
        // Snapshots the session fields after login has written them; later changes to loginState
        // do not alter the returned result.
        return UserResult(loginState.userId, loginState.subject, loginState.loginSource,
                loginState.sdkAccessToken, loginState.sdkRefreshToken, loginState.sdkServiceTokens)
    }
    private fun loginSuccess(userResult: UserResult?) {
        // Fails the stored callback when there is no result. Neither caller in this class passes
        // null.
        if (userResult == null) {
            loginState.loginCallback!!.fail(initService.USERRESULT_IS_NULL, "返回用户信息为空")
            return
        }
        //点击切换则不执行界面关闭，切换回调，而是在两秒后执行
        if (loginState.isAutoLogin){
            //在登陆后等待两秒，期间可点击切换账号
            GlobalScope.launch {
                delay(2000)
                if (loginState.isAutoLogin == true) {
                    LoadingDialog.close()
                    initService.activity?.runOnUiThread(Runnable {
                        loginState.loginCallback!!.success(initService.SUCCESS, userResult)
                    })
                }
            }
            // During the wait, the dialog turns into a "click to switch" button. Clicking it
            // clears isAutoLogin, which stops the delayed success, and opens SwitchAccountDialog.
            LoadingDialog.setText("点击切换")
            LoadingDialog.getView()?.setOnClickListener {
                loginState.isAutoLogin = false
                LoadingDialog.close()
                SwitchAccountDialog.InitDialog(initService.activity!!).show()
            }
        }else{
            // Manual logins report success immediately. The callback is posted to the UI thread
            // because this path is reached from runBlocking calls.
            LoadingDialog.close()
            initService.activity?.runOnUiThread (Runnable {
                loginState.loginCallback!!.success(initService.SUCCESS, userResult)
            })

        }
    }


    //----------------------------------------------------------------------------------------------

    //登陆成功后保存登陆信息
    public fun onLoginSuccess(subject:String , accessToken:String , refreshToken:String , serviceTokens:String , source:String){
        // Stores externally obtained tokens and the source only. It does not set isLogined, userId
        // or subject-derived fields the way login does.
        loginState.subject           =subject
        loginState.sdkAccessToken      = accessToken
        loginState.sdkRefreshToken     = refreshToken
        loginState.sdkServiceTokens   = serviceTokens
        loginState.loginSource          = source
    }
    /**
     * These accessors read and write loginState directly, with no copying or validation.
     */
    public fun getSDKAccessToken():        String {return loginState.sdkAccessToken}
    public fun getSDKServiceTokens():      String {return loginState.sdkServiceTokens}
    public fun getUserId():                String {return loginState.userId}
    public fun getDeviceId():              String {return loginState.deviceId}
    public fun isLogined():                Boolean {return loginState.isLogined}
    public fun isThirdPartLogin():         Boolean {return loginState.isThirdPartLogin}
    public fun getLoginSource():           String  {return loginState.loginSource}
    public fun setLoginSource(source:String){ loginState.loginSource =source}
    public fun isTouristMode():            Boolean {return loginState.isTouristMode}
    public fun setTouristMode(isTouristMode:Boolean){ loginState.isTouristMode =isTouristMode}

    /**
     * oldPhone, oldCode and isClickVer carry the phone-rebind flow between checkVerifyCode and the
     * screens that follow it.
     */
    public fun getOldPhone():              String  {return loginState.oldPhone}
    public fun getOldCode():               String  {return loginState.oldCode}
    public fun isClickVer():               Boolean {return loginState.isClickVer}
    public fun setClickVer(isClickVer:Boolean){ loginState.isClickVer =isClickVer}
    public fun getLoginCallback():         LoginCallback? {return loginState.loginCallback}
    public fun getBindGuestCallback():     BindGuestCallback? {return loginState.bindGuestCallback}
    //通联配置
    public fun getUseNewRealnameAuth():    Boolean {return loginState.useNewRealnameAuth}
    /**
     * Only stores the flag; no method in this class reads useNewRealnameAuth.
     */
    public fun setUseNewRealnameAuth(useNewRealnameAuth:Boolean){ loginState.useNewRealnameAuth =useNewRealnameAuth}
    //游客登陆
    public fun getTouristLogin() = loginState.touristLogin
    /**
     * Read-only views of loginState's login-option flags; this class never sets them.
     */
    public fun getQQLogin() = loginState.QQLogin
    public fun getWXLogin() = loginState.WXLogin
}
