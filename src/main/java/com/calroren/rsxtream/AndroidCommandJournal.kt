/*
 * Persists command runs as JSON strings in private preferences keyed by id, and prunes expired
 * entries on every write.
 */
package com.calroren.rsxtream

import android.content.Context

import com.calroren.rsxtream.device.CommandJournal
import com.calroren.rsxtream.device.CommandRun
import com.calroren.rsxtream.device.deviceJson

import java.time.Instant

class AndroidCommandJournal(context: Context) : CommandJournal {
    private val preferences = context.getSharedPreferences("device_command_runs", Context.MODE_PRIVATE)

    override fun read(id: String): CommandRun? = preferences.getString(id, null)?.let(::decode)

    override fun write(id: String, run: CommandRun) {
        val editor = preferences.edit()
        val now = Instant.now()
        // Entries that cannot be read or carry no expiry are dropped along with expired ones.
        for ((key, value) in preferences.all) {
            val expiresAt = (value as? String)?.let(::decode)?.expiresAt
            // An entry counts as expired when its expiry is not after now or cannot be parsed, so
            // an expiry exactly equal to now is removed.
            val expired = expiresAt?.let { runCatching { !Instant.parse(it).isAfter(now) }.getOrDefault(true) } ?: true
            if (expired) editor.remove(key)
        }
        // Pruning and the new entry commit together, and a failed commit makes check throw.
        check(editor.putString(id, deviceJson.encodeToString(CommandRun.serializer(), run)).commit())
    }

    override fun remove(id: String) {
        // Removal is applied asynchronously, while write commits synchronously.
        preferences.edit().remove(id).apply()
    }

    private fun decode(value: String): CommandRun? =
        runCatching { deviceJson.decodeFromString(CommandRun.serializer(), value) }.getOrNull()
}
