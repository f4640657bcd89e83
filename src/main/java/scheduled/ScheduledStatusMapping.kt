/*
 * Maps each scheduled status one-to-one to a sending status, for example PENDING to SCHEDULED.
 */
package scheduled

import app.message.SendingStatus

internal fun ScheduledStatus.toOutgoingStatus(): SendingStatus = when (this) {
    ScheduledStatus.PENDING -> SendingStatus.SCHEDULED
    ScheduledStatus.SENT -> SendingStatus.SUCCEEDED
    ScheduledStatus.FAILED -> SendingStatus.FAILED
    ScheduledStatus.CANCELED -> SendingStatus.CANCELED
}
