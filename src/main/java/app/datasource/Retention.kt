package app.datasource

/** How long a pending message stays eligible for auto-resend. */
fun retentionMillis(): Long = RETENTION_MILLIS
