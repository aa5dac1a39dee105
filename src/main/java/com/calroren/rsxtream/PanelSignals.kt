/*
 * Keeps one socket.io connection to the devices namespace, authenticated with the access token,
 * and calls wake when it connects or when commands become available. connect leaves a connected or
 * connecting socket alone for an unchanged token, and otherwise closes the old socket and builds a
 * new one. close removes the listeners before disconnecting, so a closed socket stops calling
 * wake.
 */
package com.calroren.rsxtream

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI

internal class PanelSignals(private val wake: () -> Unit) : AutoCloseable {
    private var socket: Socket? = null
    private var token: String? = null

    fun connect(accessToken: String) {
        if (accessToken == token && socket?.connected() == true) return
        if (accessToken == token && socket?.isActive == true) return
        close()
        token = accessToken
        val options = IO.Options.builder()
            .setForceNew(true)
            .setTransports(arrayOf("websocket"))
            .setAuth(mapOf("token" to accessToken))
            .build()
        socket = IO.socket(URI.create("${BuildConfig.API_ORIGIN}/devices"), options).apply {
            on(Socket.EVENT_CONNECT) {
                if (BuildConfig.DEBUG) Log.d("RSxtreamPanel", "Realtime device connection established")
                wake()
            }
            on("commands:available") { wake() }
            connect()
        }
    }

    override fun close() {
        socket?.off()
        socket?.disconnect()
        socket = null
        token = null
    }
}
