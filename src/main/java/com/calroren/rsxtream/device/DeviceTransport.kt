package com.calroren.rsxtream.device

interface DeviceTransport {
    /**
     * Implementations must accept a null body and a null accessToken.
     */
    suspend fun request(path: String, body: String?, accessToken: String?): HttpResponse
}
