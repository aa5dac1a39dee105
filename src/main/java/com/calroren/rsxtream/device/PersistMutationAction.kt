package com.calroren.rsxtream.device

import kotlinx.coroutines.CoroutineScope

/**
 * Each invoke runs the block anew and returns its result.
 */
internal class PersistMutationAction<T>(
    private val block: suspend () -> T,
) {
    // The scope is not used; the block runs in the caller's context.
    suspend operator fun invoke(scope: CoroutineScope): T = block()
}
