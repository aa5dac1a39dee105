/*
 * Storage contract keyed by string id for CommandRun values; read may return null.
 */
package com.calroren.rsxtream.device

interface CommandJournal {
    fun read(id: String): CommandRun?

    fun write(id: String, run: CommandRun)

    fun remove(id: String)
}
