/*
 * Assembles a tunnel configuration as one JSON string. A TUN inbound captures device traffic, and
 * with no route rules everything falls to a VLESS outbound over TLS and WebSocket to the fixed
 * server, while both DNS servers go out direct.
 */
package com.prideno.tunnel.vpn

object HardcodedVpnConfig {
    /**
     * Each string constant is inserted raw between JSON quotes, so none may contain a quote or
     * backslash.
     */
    const val server = "vpn.example"
    const val serverPort = 443
    const val uuid = "YOUR_VLESS_UUID"
    const val wsPath = "/ws"
    const val hostHeader = "vpn.example"
    const val sni = "vpn.example"

    fun buildJson(): String {
        // Its closing brace sits at column 0, which pulls the shared indent of the whole template
        // down to zero.
        val tunSection = """            {
  "type": "tun",
  "tag": "tun-in",
  "address": [
    "10.7.0.2/30"
  ],
  "mtu": 1400,
  "auto_route": true,
  "strict_route": true,
  "stack": "gvisor"
}"""

        // So trimIndent strips no indentation here and only drops the blank first and last lines;
        // JSON ignores the leftover spaces.
        return """
        {
          "log": {
            "level": "trace"
          },
          "dns": {
            "servers": [
              {
                "tag": "cloudflare",
                "address": "1.1.1.1",
                "detour": "direct"
              },
              {
                "tag": "google",
                "address": "8.8.8.8",
                "detour": "direct"
              }
            ]
          },
          "inbounds": [
$tunSection
              ],
          "outbounds": [
            {
              "type": "vless",
              "tag": "proxy",
              "server": "$server",
              "server_port": $serverPort,
              "uuid": "$uuid",
              "tls": {
                "enabled": true,
                "server_name": "$sni"
              },
              "transport": {
                "type": "ws",
                "path": "$wsPath",
                "headers": {
                  "Host": "$hostHeader"
                }
              }
            },
            {
              "type": "direct",
              "tag": "direct"
            },
            {
              "type": "block",
              "tag": "block"
            }
          ],
          "route": {
            "auto_detect_interface": true,
            "final": "proxy"
          }
        }
        """.trimIndent()
    }
}
