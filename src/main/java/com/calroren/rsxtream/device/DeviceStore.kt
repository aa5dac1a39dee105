package com.calroren.rsxtream.device

/**
 * read never returns null; write always takes a whole record.
 */
interface DeviceStore {
    fun read(): DeviceRecord

    fun write(record: DeviceRecord)
}
