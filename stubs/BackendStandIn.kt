/*
 * Stand-in for the SDK's four backends (login, pay, real-name, anti-addiction), which can't be had
 * here: one JDK HTTP server on a free loopback port, started in-process by the tests and the example,
 * serving the paths RemoteServiceBuilder names that the SDK calls. Every answer is computed from the
 * requests and the state below, kept in memory. Verify codes are "sent" by keeping and printing them.
 * Real-name records (user id -> ID number) are input. Orders stay unpaid: the billing stand-in never
 * marks one paid; only test code may, through Order.paid.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class BackendStandIn : AutoCloseable {
    class Account(val id: Long, var platformId: String, var password: String, var source: String)
    class Order(val id: String, val userId: String, val fen: Int, val date: LocalDate) {
        @Volatile var paid = false
    }

    private class Refused(val status: Int, val code: String) : Exception(code)

    /** Accounts by platform id: a phone number, a tourist name or a third-party open id. */
    val accounts = ConcurrentHashMap<String, Account>()
    /** The last code sent to each phone. */
    val codes = ConcurrentHashMap<String, String>()
    /** Real-name records: user id -> ID number (birth date at characters 7 to 14). */
    val realNameRecords = ConcurrentHashMap<String, String>()
    val holidays: MutableSet<LocalDate> = ConcurrentHashMap.newKeySet()
    val orders = ConcurrentHashMap<String, Order>()
    var today: () -> LocalDate = { LocalDate.now() }

    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val refreshTokens = ConcurrentHashMap<String, Long>()
    private val ids = AtomicLong(10000)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The one host that all four backends are pointed at. */
    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                200 to answer(exchange)
            } catch (refused: Refused) {
                refused.status to JSONObject().put("code", refused.code)
            }
            val bytes = body.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Issues a new access and refresh token pair for the account, as a login reply holds them. */
    fun tokens(account: Account): JSONObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = account.id
        refreshTokens[refresh] = account.id
        return JSONObject().put("accessToken", access).put("refreshToken", refresh)
                .put("serviceTokens", JSONObject().put("game", UUID.randomUUID().toString()))
    }

    private fun answer(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val rebind = Regex("/simba-sdk/api/v1/users/(\\d+)/rebind-phone").matchEntire(path)
        return when {
            path == "/simba-sdk/api/v1/register" -> register(body)
            path == "/simba-sdk/api/v1/login" -> login(body)
            path == "/simba-sdk/api/v1/refresh-tokens" -> {
                val id = refreshTokens.remove(body.optString("refreshToken")) ?: throw Refused(401, "-1002")
                tokens(accounts.values.first { it.id == id })
            }
            path == "/simba-sdk/api/v1/send-verify-code" -> {
                val phone = query.getValue("phoneNumber")
                val code = (100000..999999).random().toString()
                codes[phone] = code
                println("stand-in: verify code for $phone is $code")
                JSONObject()
            }
            path == "/simba-sdk/api/v1/change-password" -> {
                val account = accounts[query.getValue("phoneNumber")] ?: throw Refused(400, "10001")
                checkCode(query.getValue("phoneNumber"), query["verifyCode"])
                account.password = body.getString("newPassword")
                JSONObject()
            }
            path == "/simba-sdk/api/v1/check-verify-code" -> {
                bearer(exchange)
                if (!accounts.containsKey(query.getValue("phoneNumber"))) throw Refused(400, "10001")
                checkCode(query.getValue("phoneNumber"), query["verifyCode"])
                JSONObject()
            }
            rebind != null -> {
                val account = bearer(exchange)
                if (account.id.toString() != rebind.groupValues[1]) throw Refused(401, "-1001")
                val newPhone = query.getValue("newPhoneNumber")
                checkCode(account.platformId, query["oldVerifyCode"])
                if (accounts.containsKey(newPhone)) throw Refused(400, "10002")
                checkCode(newPhone, query["newVerifyCode"])
                move(account, newPhone)
                JSONObject()
            }
            path == "/simba-sdk/api/v1/bind-guest-user" -> {
                val guest = bearer(exchange)
                val phone = body.getString("platformId")
                if (accounts.containsKey(phone)) throw Refused(400, "10001")
                checkCode(phone, body.optString("payload"))
                move(guest, phone)
                guest.password = body.getString("password")
                guest.source = body.getString("source")
                JSONObject()
            }
            path == "/maple/notoken/realname/auth/status" -> {
                if (!realNameRecords.containsKey(body.optString("user_id"))) throw Refused(404, "no record")
                obj(JSONObject().put("user_id", body.optString("user_id")))
            }
            path == "/maple/notoken/realname/holiday/check" -> {
                val day = today()
                obj(JSONObject().put("is_legal", day.dayOfWeek in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) || day in holidays))
            }
            path == "/maple/notoken/realname/payment/record" -> {
                val month = YearMonth.from(today())
                val paid = orders.values.filter { it.paid && it.userId == body.optString("user_id") && YearMonth.from(it.date) == month }
                obj(JSONObject().put("paid_fen", paid.sumOf { it.fen }))
            }
            path == "/api/v1/authentication" -> {
                val idNumber = realNameRecords[body.optString("userId")] ?: throw Refused(404, "no record")
                val birth = LocalDate.parse(idNumber.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE)
                JSONObject().put("age", Period.between(birth, today()).years)
            }
            path in setOf("/iceapi/v1/pay/alipay", "/iceapi/v1/pay/wechat", "/iceapi/v1/pay/qpay") -> {
                val order = Order("order-" + ids.incrementAndGet(), body.getString("user_id"), body.getInt("price"), today())
                orders[order.id] = order
                JSONObject().put("order_id", order.id)
            }
            path == "/iceapi/v1/search/order_paied" -> {
                val order = orders[body.optString("order_id")] ?: throw Refused(404, "no order")
                JSONObject().put("order_id", order.id).put("paid", order.paid)
            }
            else -> throw Refused(404, "no path")
        }
    }

    private fun register(body: JSONObject): JSONObject {
        val platformId = body.getString("platformId")
        if (accounts.containsKey(platformId)) throw Refused(400, "10001")
        if (body.optString("source") == "Simba") checkCode(platformId, body.optString("payload"))
        accounts[platformId] = Account(ids.incrementAndGet(), platformId, body.getString("password"), body.optString("source"))
        return JSONObject().put("platformId", platformId)
    }

    private fun login(body: JSONObject): JSONObject {
        val account = accounts[body.optString("platformId")] ?: throw Refused(401, "10001")
        if (account.password != body.optString("password")) throw Refused(401, "10002")
        return tokens(account).put("subject", "${account.source}_${account.id}")
                .put("payload", JSONObject().put("deviceId", "device-${account.id}").toString())
    }

    private fun checkCode(phone: String, code: String?) {
        if (code.isNullOrEmpty() || codes[phone] != code) throw Refused(400, "10003")
    }

    private fun bearer(exchange: HttpExchange): Account {
        val id = exchange.requestHeaders.getFirst("Authorization")?.let { accessTokens[it.removePrefix("Bearer ")] }
        return accounts.values.firstOrNull { it.id == id } ?: throw Refused(401, "-1001")
    }

    private fun move(account: Account, platformId: String) {
        accounts.remove(account.platformId)
        account.platformId = platformId
        accounts[platformId] = account
    }

    /** The real-name server's replies carry their data as JSON text under obj. */
    private fun obj(data: JSONObject) = JSONObject().put("obj", data.toString())
}
