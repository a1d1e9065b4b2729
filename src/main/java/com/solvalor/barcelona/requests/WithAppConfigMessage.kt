package com.solvalor.barcelona.requests

/** Messages of the actor in runBlockWithAppConfig. */
sealed class WithAppConfigMessage

/**
 * Singletons, so a message carries no data and compares by identity.
 */
object WithAppConfigMessageRetry : WithAppConfigMessage()

object WithAppConfigMessageAppConfigUpdated : WithAppConfigMessage()
