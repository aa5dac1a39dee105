package com.calroren.rsxtream.device

/** Request failure that hides the underlying library exception. */
class NetworkFailure : Exception("Could not contact the device API")
