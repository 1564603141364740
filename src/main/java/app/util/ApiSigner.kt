package app.util

import java.net.URLEncoder
import java.security.MessageDigest

object ApiSigner {
    /** The parameters as a query string sorted by key, ending with sign = MD5 of the rest. */
    fun sign(params: Map<String, String>): String {
        val query = params.toSortedMap().entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val sign = MessageDigest.getInstance("MD5").digest(query.toByteArray())
            .joinToString("") { "%02X".format(it) }
        return "$query&sign=$sign"
    }
}
