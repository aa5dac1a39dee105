package com.calroren.rsxtream.device

import kotlinx.coroutines.CoroutineScope

/**
 * Each invoke runs the block anew and returns its result.
 */
internal class PersistMutationAction<T>(
    private val block: suspend () -> T,
) {
    // Runs the block inside the given scope; the scope itself is not passed on.
    suspend operator fun invoke(scope: CoroutineScope): T = block()
}
