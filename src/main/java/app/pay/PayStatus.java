package app.pay;

/**
 * Outcome of a payment step, reported in performance tags. PerformanceTag.setStatus turns the
 * position into the StatusCode sent: success 0, fail 1, restored 0, cancel 2, pending 3.
 */
public enum PayStatus {
    /** Paid and confirmed by the server. */
    success,
    /** The payment could not be made or confirmed. */
    fail,
    /** An earlier unfinished purchase was confirmed by the server. */
    restored,
    /** The user cancelled. */
    cancel,
    /** The store holds the payment as pending; nothing is granted yet. */
    pending
}
