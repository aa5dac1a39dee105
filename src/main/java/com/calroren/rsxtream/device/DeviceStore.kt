package com.calroren.rsxtream.device

/**
 * read returns null when nothing is stored; write always takes a whole record.
 */
interface DeviceStore {
    fun read(): DeviceRecord?

    fun write(record: DeviceRecord)
}
