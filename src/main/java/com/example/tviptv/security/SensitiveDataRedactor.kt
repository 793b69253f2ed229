package com.example.tviptv.security

/**
 * Masks provider credentials before text reaches logs, diagnostics or crash reports: Xtream path
 * credentials (/live/<user>/<pass>/...), credential query parameters, user:pass@ in URLs,
 * bearer tokens and MAC addresses (Stalker portals log in with the MAC).
 */
object SensitiveDataRedactor {
    private const val MASK = "***"

    private val XTREAM_PATH = Regex("""(/(?:live|movie|series|timeshift)/)[^/\s?#]+/[^/\s?#]+/""", RegexOption.IGNORE_CASE)
    private val QUERY_SECRET = Regex("""([?&;](?:username|password|token|mac|api_key)=)[^&\s#"']*""", RegexOption.IGNORE_CASE)
    private val URL_USER_INFO = Regex("""(://)[^/\s@:]+:[^/\s@]+@""")
    private val BEARER = Regex("""(\bBearer\s+)[A-Za-z0-9._~+/=-]+""", RegexOption.IGNORE_CASE)
    private val MAC_ADDRESS = Regex("""\b[0-9A-Fa-f]{2}(?:[:-][0-9A-Fa-f]{2}){5}\b""")

    fun redact(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        var out = XTREAM_PATH.replace(text) { "${it.groupValues[1]}$MASK/$MASK/" }
        out = QUERY_SECRET.replace(out) { "${it.groupValues[1]}$MASK" }
        out = URL_USER_INFO.replace(out) { "${it.groupValues[1]}$MASK@" }
        out = BEARER.replace(out) { "${it.groupValues[1]}$MASK" }
        return MAC_ADDRESS.replace(out, MASK)
    }
}
