// Stand-in for the app's real backend, used by runs and tests only (never shipped with the app).
// Request/response helpers, the JSON envelope, JWT-shaped tokens, TLS and multipart parsing.
package com.syrania.youxiaojiang.driver.stub

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.ToNumberPolicy
import java.io.FileInputStream
import java.math.BigDecimal
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** Marks a field that the server keeps for itself (seed helpers, secrets); never sent to the app. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Hidden

/** Writes responses: null fields are left out, @Hidden fields are never sent. */
val outGson: Gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
    override fun shouldSkipField(f: FieldAttributes) = f.getAnnotation(Hidden::class.java) != null
    override fun shouldSkipClass(clazz: Class<*>) = false
}).create()

/** Reads the seed file and copies records (keeps @Hidden fields). */
val seedGson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

/** A business or HTTP failure. 400 goes out as a `{code,msg,data}` envelope, the rest as that HTTP status. */
class ApiError(val status: Int, message: String) : RuntimeException(message)

fun bad(msg: String): Nothing = throw ApiError(400, msg)
fun notFound(msg: String = "记录不存在"): Nothing = throw ApiError(404, msg)
fun conflict(msg: String): Nothing = throw ApiError(409, msg)

class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8")

fun jsonReply(status: Int, value: Any?) = Reply(status, outGson.toJson(value).toByteArray(Charsets.UTF_8))

/** The success envelope the app's ApiUnwrapInterceptor reads: `{code:0,msg,data}`; null data becomes `{}`. */
fun ok(data: Any?): Reply = Reply(
    200,
    ("{\"code\":0,\"msg\":\"ok\",\"data\":" + (if (data == null) "{}" else outGson.toJson(data)) + "}").toByteArray(Charsets.UTF_8)
)

fun errorReply(e: ApiError): Reply =
    if (e.status == 400) jsonReply(200, mapOf("code" to 400, "msg" to e.message, "data" to emptyMap<String, Any>()))
    else jsonReply(e.status, mapOf("success" to false, "error" to e.message, "code" to e.status))

/** One HTTP request with its body read once, the path parameters and the caller's identity. */
class Req(val raw: RecordedRequest) {
    val method: String = raw.method ?: "GET"
    val url = raw.requestUrl!!
    val path: String = url.encodedPath
    val bytes: ByteArray = raw.body.readByteArray()
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
    }
    val params = HashMap<String, String>()
    var uid = 0L
    var role = ""

    fun header(name: String): String? = raw.getHeader(name)
    fun q(name: String): String? = url.queryParameter(name)?.trim()?.takeIf { it.isNotEmpty() }
    fun qInt(name: String): Int? = q(name)?.let { it.toIntOrNull() ?: bad("参数 $name 无效") }
    fun id(name: String = "id"): Long = params.getValue(name).toLong()
    fun key(name: String): String = params.getValue(name)
    fun str(k: String) = json.str(k)
    fun dec(k: String) = json.dec(k)
    fun dbl(k: String) = json.dec(k)?.toDouble()
    fun int(k: String) = json.dec(k)?.toInt()
    fun bool(k: String) = json.bool(k)
}

private fun JsonObject.prim(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
fun JsonObject.str(k: String): String? = prim(k)?.asString
fun JsonObject.dec(k: String): BigDecimal? = prim(k)?.let { runCatching { BigDecimal(it.asString.trim()) }.getOrNull() }
fun JsonObject.bool(k: String): Boolean? = prim(k)?.let { if (it.isBoolean) it.asBoolean else it.asString.toBooleanStrictOrNull() }
fun JsonObject.array(k: String): JsonArray? = get(k)?.takeIf { it.isJsonArray }?.asJsonArray

/** JWT-shaped tokens: base64url(header).base64url(payload).base64url(HMAC-SHA256). */
object Jwt {
    private val enc = Base64.getUrlEncoder().withoutPadding()
    private val dec = Base64.getUrlDecoder()

    fun issue(secret: String, uid: Long, role: String, workNo: String): String {
        val header = """{"alg":"HS256","typ":"JWT"}"""
        val payload = JsonObject().apply {
            addProperty("sub", uid.toString())
            addProperty("role", role)
            addProperty("workNo", workNo)
            addProperty("iat", System.currentTimeMillis() / 1000)
            addProperty("jti", UUID.randomUUID().toString())
        }
        val signed = enc.encodeToString(header.toByteArray()) + "." + enc.encodeToString(payload.toString().toByteArray())
        return signed + "." + enc.encodeToString(sign(secret, signed))
    }

    /** The payload of a token this server signed, or null. */
    fun verify(secret: String, token: String): JsonObject? {
        // Unlike common JWT libraries, which check the header's alg and reject expired tokens,
        // this verify never reads the header and checks every signature as HMAC-SHA256 with the
        // given secret. issue adds iat but no exp claim, so a correctly signed token is accepted
        // at any age.
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = sign(secret, parts[0] + "." + parts[1])
        val given = runCatching { dec.decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(expected, given)) return null
        return runCatching { JsonParser.parseString(String(dec.decode(parts[1]), Charsets.UTF_8)).asJsonObject }.getOrNull()
    }

    private fun sign(secret: String, text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }.doFinal(text.toByteArray())
}

fun sslContext(keystore: String, password: String): SSLContext {
    val ks = KeyStore.getInstance("PKCS12")
    FileInputStream(keystore).use { ks.load(it, password.toCharArray()) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmf.init(ks, password.toCharArray())
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
}

class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8).trim()
}

/** Splits a multipart/form-data body into its parts, by part name. */
fun multipart(r: Req): Map<String, Part> {
    val type = r.header("Content-Type")?.toMediaTypeOrNull()
    val boundary = type?.parameter("boundary") ?: bad("需要 multipart/form-data 请求")
    val parts = LinkedHashMap<String, Part>()
    MultipartReader(Buffer().write(r.bytes), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val cd = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("""\bname="([^"]*)"""").find(cd)?.groupValues?.get(1) ?: continue
            val fileName = Regex("""filename="([^"]*)"""").find(cd)?.groupValues?.get(1)
            parts[name] = Part(name, fileName, part.headers["Content-Type"], part.body.readByteArray())
        }
    }
    return parts
}
