/*
 * Turns stored JSON text into a list of PendingLocationPoint, rejecting anything that does not
 * match the expected shape. Validation is strict: one bad entry throws IllegalArgumentException
 * and fails the whole decode. Integers and numbers must be unquoted, and every numeric value must
 * be finite. The result is ordered by capture timestamp, not by input order.
 */
package com.syrania.youxiaojiang.driver.data.offline

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

object LocationQueueCodec {
    /**
     * Whitelist of accepted keys; a single extra key in any entry rejects the whole array.
     */
    private val fields = setOf(
        "id",
        "ownerUid",
        "lat",
        "lng",
        "accuracy",
        "speed",
        "bearing",
        "altitude",
        "timestamp",
        "mockLocation"
    )

    /**
     * An empty array gives an empty list; sortedBy is stable, so points with equal timestamps keep
     * their input order.
     */
    fun decode(raw: String): List<PendingLocationPoint> {
        val array = Json.parseToJsonElement(raw) as? JsonArray
            ?: throw IllegalArgumentException("Expected location array")
        return array
            .map { element ->
                val obj = element as? JsonObject
                    ?: throw IllegalArgumentException("Expected location entry")
                if (obj.keys.any { it !in fields }) {
                    throw IllegalArgumentException("Unknown location fields")
                }
                val id = obj.readLong("id")
                val timestamp = obj.readLong("timestamp")
                // ownerUid is optional and defaults to 0, while id and timestamp must be present
                // and positive.
                val ownerUid = if (obj.containsKey("ownerUid")) obj.readLong("ownerUid") else 0L
                require(id > 0L && timestamp > 0L && ownerUid >= 0L)
                // A missing flag is treated as a mock location.
                val mockLocation = obj["mockLocation"]
                    ?.let { it as? JsonPrimitive ?: throw IllegalArgumentException("Invalid mock flag") }
                    ?.also { require(!it.isString) }
                    ?.booleanOrNull
                    ?: if (obj.containsKey("mockLocation")) {
                        // Reached when the key exists but holds null or a non-boolean literal such
                        // as 1; a quoted "true" already fails the require above.
                        throw IllegalArgumentException("Invalid mock flag")
                    } else {
                        true
                    }
                // lat and lng have no default, so a missing key throws; no coordinate range is
                // checked here.
                val lat = obj.number("lat")
                val lng = obj.number("lng")
                // A finite double can still overflow a Float, e.g. 1e39 becomes Infinity, hence
                // the finite checks after each conversion.
                val accuracy = obj.number("accuracy", 0.0).toFloat()
                require(accuracy.isFinite())
                val speed = obj.number("speed", 0.0).toFloat()
                require(speed.isFinite())
                val bearing = obj.number("bearing", 0.0).toFloat()
                require(bearing.isFinite())
                // altitude stays a Double, and number() has already rejected non-finite values.
                val altitude = obj.number("altitude", 0.0)
                PendingLocationPoint(
                    id = id,
                    ownerUid = ownerUid,
                    lat = lat,
                    lng = lng,
                    accuracy = accuracy,
                    speed = speed,
                    bearing = bearing,
                    altitude = altitude,
                    timestamp = timestamp,
                    mockLocation = mockLocation
                )
            }
            .sortedBy { it.timestamp }
    }

    /**
     * Rejects a missing key, a quoted "5", a fraction such as 5.0 and a JSON null, since
     * longOrNull yields null for the last two.
     */
    private fun JsonObject.readLong(key: String): Long {
        val primitive = this[key] as? JsonPrimitive
            ?: throw IllegalArgumentException("Missing integer")
        require(!primitive.isString)
        return primitive.longOrNull ?: throw IllegalArgumentException("Invalid integer")
    }

    /**
     * The default applies only when the key is absent; a present key is always parsed, and without
     * a default a missing key throws.
     */
    private fun JsonObject.number(key: String, default: Double? = null): Double {
        if (!containsKey(key) && default != null) return default
        val primitive = this[key] as? JsonPrimitive
            ?: throw IllegalArgumentException("Missing number")
        require(!primitive.isString)
        return primitive.doubleOrNull?.takeIf { it.isFinite() }
            ?: throw IllegalArgumentException("Invalid number")
    }
}
