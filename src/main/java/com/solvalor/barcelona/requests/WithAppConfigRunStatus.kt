package com.solvalor.barcelona.requests

/** What runBlockWithAppConfig is doing with its block. */
enum class WithAppConfigRunStatus {
    /**
     * UserManager shows Executing as PREPARING and ExecutingAutomatically as RECONFIGURING.
     */
    Executing,
    ExecutingAutomatically,
    Completed,
    FailedPendingRetry
}
