package com.calroren.rsxtream.device

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to DeviceApi.subscription, exposed as a suspend function of the access token.
internal class SubscriptionReference(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    DeviceApi::class.java,
    "subscription",
    "subscription\$shared_debug(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String) -> Any? {
    /**
     * Arity 2 counts the token plus the continuation; the stored receiver must be a DeviceApi or
     * this cast throws.
     */
    override suspend fun invoke(
        token: String,
    ): DeviceSubscription = (receiver as DeviceApi).subscription(token)
}
