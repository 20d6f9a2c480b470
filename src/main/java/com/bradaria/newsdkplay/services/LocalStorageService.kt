/*
 * Reads and writes SDK state in the app's private SharedPreferences and builds config objects from
 * the application meta-data in the manifest. Saved login state is a single JSON string under the
 * key loginServiceState. saveStateMap writes it, and loginServiceState reads it back field by
 * field through getLocalStorageProperty, filling the other constructor arguments with fixed
 * defaults and meta-data flags. The other config getters build a new object on every read. Nearly
 * every path dereferences activity with !!, so a null activity throws on first use.
 */
package com.bradaria.newsdkplay.services

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.json.JSONObject
import java.util.Locale

internal class LocalStorageService(private val activity: Activity?) {
    private var sharedPreferences: SharedPreferences? = null
    private val localConfig = HashMap<String, SharedPreferences>()
    /**
     * Caches preferences under the upper-cased package name, but opens the file under the
     * unchanged package name in MODE_PRIVATE. One instance has a single activity, so the map ends
     * up with at most one entry, and sharedPreferences keeps the instance that was opened.
     */
    private val config: SharedPreferences?
        get() {
            val appIdentity = activity!!.packageName.uppercase(Locale.ROOT)
            val preferences: SharedPreferences?
            if (localConfig.containsKey(appIdentity)) {
                preferences = localConfig[appIdentity]
            } else {
                sharedPreferences = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
                preferences = sharedPreferences
                localConfig[appIdentity] = preferences!!
            }
            return preferences
        }

    /**
     * Returns an empty string when nothing is saved, when the field is absent, or when parsing
     * fails, because JSONObject.getString throws for a missing name and the catch swallows it.
     * Non-string values come back as text, so a saved true is read as "true".
     */
    private fun getLocalStorageProperty(fieldName: String): String {
        var value = ""
        try {
            if (config!!.getString("loginServiceState", "")!! != "") {
                value = JSONObject(config!!.getString("loginServiceState", "")!!).getString(fieldName)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return value
    }

    /**
     * Every key must be in keys, or require throws IllegalArgumentException before anything is
     * written. The value under loginServiceState must be a LoginServiceState, or the cast throws.
     * An empty map writes nothing.
     */
    fun saveStateMap(map: Map<String, Any?>) {
        require(!map.keys.any { it !in keys }) { "The state type is not set." }
        map.forEach { (k, v) ->
            when (k) {
                "loginServiceState" -> {
                    saveLoginServiceState(k, v as LoginServiceState)
                }
            }
        }
    }

    /**
     * Serialises the listed fields with Jackson into one JSON string and stores it asynchronously
     * with apply, replacing any earlier value under saveKey.
     */
    private fun saveLoginServiceState(saveKey: String, state: LoginServiceState) {
        val saveString = jacksonObjectMapper().writeValueAsString(
                mapOf("userName" to state.userName,
                        "userPassword" to state.userPassword,
                        "sdkRefreshToken" to state.sdkRefreshToken,
                        "sdkAccessToken" to state.sdkAccessToken,
                        "sdkServiceTokens" to state.sdkServiceTokens,
                        "isThirdPartLogin" to state.isThirdPartLogin,
                        "loginSource" to state.loginSource,
                        "userId" to state.userId,
                        "deviceId" to state.deviceId,
                        "subject" to state.subject
                ))
        config!!.edit().putString(saveKey, saveString).apply()
    }

    /**
     * Rebuilds the state from storage on every read. isThirdPartLogin is true only when the stored
     * text is exactly "true". The trailing arguments are fixed defaults, except tourist_login,
     * qq_login and wx_login, which are read from meta-data.
     */
    val loginServiceState: LoginServiceState
        get() {
            val activity = this.activity!!
            val isThirdPartLogin = getLocalStorageProperty("isThirdPartLogin") == "true"
            return LoginServiceState(
                    getLocalStorageProperty("userName"),
                    getLocalStorageProperty("userPassword"),
                    getLocalStorageProperty("sdkRefreshToken"),
                    getLocalStorageProperty("sdkAccessToken"),
                    getLocalStorageProperty("sdkServiceTokens"),
                    isThirdPartLogin,
                    getLocalStorageProperty("loginSource"),
                    getLocalStorageProperty("userId"),
                    getLocalStorageProperty("deviceId"),
                    getLocalStorageProperty("subject"),
                    "",
                    "",
                    false,
                    false,
                    false,
                    false,
                    false,
                    getMetaDataAsBoolean(activity, "tourist_login"),
                    getMetaDataAsBoolean(activity, "qq_login"),
                    getMetaDataAsBoolean(activity, "wx_login"),
                    null,
                    null
            )
        }

    val sdkConfig: SDKConfig
        get() = SDKConfig(null,
                "",
                "",
                "",
                "",
                "",
                true,
                false,
                "",
                "",
                null,
                null,
                false)

    /**
     * Returns an empty string when the application info, its meta-data bundle or the named string
     * is missing, because each of these cases throws into the catch.
     */
    fun getMetaData(activity: Activity, name: String): String = try {
        val ai = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
        ai.metaData.getString(name)!!
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }

    /**
     * Bundle.getBoolean yields false for a missing key or a non-boolean value, and any lookup
     * failure also gives false.
     */
    fun getMetaDataAsBoolean(activity: Activity, name: String): Boolean = try {
        val ai = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
        ai.metaData.getBoolean(name)
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /**
     * Reads the entry as an int and returns its decimal text, so 12345 becomes "12345". A missing
     * or non-int entry gives "0" from getInt's default, and only a failed lookup gives an empty
     * string.
     */
    fun getMetaDataAsString(activity: Activity, name: String): String = try {
        val ai = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
        ai.metaData.getInt(name).toString()
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }

    /**
     * Only qq_pay and wx_pay come from meta-data; all other fields are fixed.
     */
    val payConfig: PayConfig
        get() {
            val activity = this.activity!!
            return PayConfig(getMetaDataAsBoolean(activity, "qq_pay"),
                    getMetaDataAsBoolean(activity, "wx_pay"),
                    null,
                    null,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "")
        }

    val antiAddictionConfig: AntiAddictionConfig
        get() = AntiAddictionConfig(
                false,
                null
        )

    /**
     * appId_bs is read as a string, while bizId_bs is read as an int and converted to text.
     */
    val antiAddictionNewConfig: AntiAddictionNewConfig
        get() {
            val activity = this.activity!!
            return AntiAddictionNewConfig(
                    -1,
                    false,
                    "",
                    "",
                    "",
                    getMetaData(activity, "appId_bs"),
                    getMetaDataAsString(activity, "bizId_bs"),
                    null
            )
        }

    companion object {
        /**
         * Whitelist checked by saveStateMap. A key added here but given no branch in its when
         * passes the check and is then silently ignored.
         */
        val keys = setOf("loginServiceState")
    }

}
