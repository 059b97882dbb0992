// Stands in for ipwho.is, the IP location lookup of WeatherRepository (https://ipwho.is/, which
// StandIns routes here). "/" looks up the caller's own address, "/<ip>" the one named; the answer
// comes from the networks in stubs/services/data/weather/ip-locations.json (loopback is among
// them), trimmed to the comma-separated "fields" asked for. An address in no listed network gets
// success false, as the real service does for reserved ranges.
package com.belrozo.tv.stubs

import com.sun.net.httpserver.HttpExchange
import java.math.BigInteger
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

internal class IpLocationStandIn {
    private val networks = JSONArray(dataFile("weather/ip-locations.json").readText()).objects()

    val server = serve("ipwho.is", ::handle)

    private fun handle(exchange: HttpExchange) {
        val named = exchange.requestURI.path.trim('/')
        val address = if (named.isEmpty()) exchange.remoteAddress.address else
            runCatching { if (Regex("[0-9a-fA-F:.]+").matches(named)) InetAddress.getByName(named) else null }.getOrNull()
        val ip = address?.hostAddress ?: named
        // Only the timezone id is given, while the real ipwho.is timezone object also carries
        // fields such as the offset, the abbreviation and the current time.
        val answer: Map<String, Any?> = when (val network = address?.let(::find)) {
            null -> linkedMapOf("ip" to ip, "success" to false, "message" to if (address == null) "Invalid IP address" else "Reserved range")
            else -> linkedMapOf<String, Any?>("ip" to ip, "success" to true) +
                network.keys().asSequence().filter { it != "network" && it != "timezone" }.associateWith { network.get(it) } +
                mapOf("timezone" to mapOf("id" to network.getString("timezone")))
        }
        val fields = exchange.parameters().one("fields")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        exchange.sendJson(200, if (fields == null) answer else answer.filterKeys { it in fields })
    }

    private fun find(address: InetAddress): JSONObject? = networks.firstOrNull { network ->
        val (base, bits) = network.getString("network").split('/')
        val net = InetAddress.getByName(base).address
        val own = address.address
        net.size == own.size && bits.toInt().let { prefix ->
            val shift = net.size * 8 - prefix
            BigInteger(1, net).shiftRight(shift) == BigInteger(1, own).shiftRight(shift)
        }
    }
}
