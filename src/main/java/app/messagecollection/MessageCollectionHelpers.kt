/*
 * Reads the time span of an ordered message list, sends collection errors to a callback, and
 * decides whether a page of results needs another fill. getTimeRange builds oldest..latest from
 * the two end messages. shouldFillMore checks a page's size against the limit, then tests endTs
 * against that range.
 */
package app.messagecollection

import app.callbacks.MessageListsCallback
import app.concurrency.runOnCallbackThread
import app.error.SendbirdException
import app.log.Logger
import app.message.BaseMessage
import kotlin.math.max
import kotlin.math.min

/**
 * Both timestamp helpers read only the first and last element, so the collection must be ordered
 * by createdAt, ascending or descending.
 */
internal val Collection<BaseMessage>.latestTs: Long
    get() = computeLatestTs(this)
internal val Collection<BaseMessage>.oldestTs: Long
    get() = computeOldestTs(this)

/**
 * Shorter receiver forms of the functions below; they add no behavior of their own.
 */
internal fun MessageListsCallback.emitError(errorCode: CollectionErrorCode) =
    emitCollectionError(this, errorCode)

internal fun List<BaseMessage>.shouldFetchMore(requestLimit: Int, endTs: Long) =
    shouldFillMore(this, requestLimit, endTs)

internal fun computeLatestTs(messages: Collection<BaseMessage>): Long {
    Logger.logd("getLatestTs(). size: ${messages.size}")
    // An empty collection gives 0, which any real timestamp exceeds.
    if (messages.isEmpty()) return 0L

    // Middle elements are never read: for createdAt values 500, 300 and 100 in that order, first
    // is 500 and last is 100, giving 500; a single message is both first and last.
    val messagePair = messages.first() to messages.last()
    Logger.logd("getLatestTs(). firstMessage: [${messagePair.first.messageId}/${messagePair.first.createdAt}], lastMessage: [${messagePair.second.messageId}/${messagePair.second.createdAt}]")
    return max(messagePair.first.createdAt, messagePair.second.createdAt)
}

internal fun computeOldestTs(messages: Collection<BaseMessage>): Long {
    Logger.logd("getOldestTs(). size: ${messages.size}")
    // An empty collection gives Long.MAX_VALUE, which any real timestamp is below.
    if (messages.isEmpty()) return Long.MAX_VALUE

    // For the same 500, 300, 100 list this yields 100, whichever way the list is sorted.
    val messagePair = messages.first() to messages.last()
    Logger.logd("getOldest(). firstMessage: [${messagePair.first.messageId}/${messagePair.first.createdAt}], lastMessage: [${messagePair.second.messageId}/${messagePair.second.createdAt}]")
    return min(messagePair.first.createdAt, messagePair.second.createdAt)
}

internal fun emitCollectionError(callback: MessageListsCallback, errorCode: CollectionErrorCode) {
    // The when covers every CollectionErrorCode, so a new code will not compile until it gets a
    // message and a number here.
    val (message, code) = when (errorCode) {
        CollectionErrorCode.COLLECTION_DISPOSED -> "Collection has been disposed." to 800600
        CollectionErrorCode.INVALID_INITIALIZATION -> "Collection is already initialized." to 800100
    }
    // The same error goes to both callbacks, on the callback thread.
    runOnCallbackThread(callback) {
        // Each callback gets a null result and its own exception instance.
        callback.onMessagesLoaded(null, SendbirdException(message, code))
        callback.onApiResult(null, SendbirdException(message, code))
    }
}

// list 의 개수를 보고 requestLimit 과 비교하고 다음 쿼리로 채울수 있는지 여부를 파악할 수 있게 해주는 기능.
// 이후 timerange 를 비교해서 이 list 이후에 fillMore 작업이 필요한지 여부를 판단하는 기능
internal fun shouldFillMore(list: List<BaseMessage>, requestLimit: Int, endTs: Long): Boolean {
    Logger.logd("BaseMessageCollection::shouldFillMore(). list size=${list.size}, requestLimit: $requestLimit, endTs=${endTs}")
    // Fewer results than requestLimit means the query ran out of messages, so there is nothing
    // left to fill.
    if (list.size < requestLimit) return false

    // With requestLimit 0, an empty list passes the size check, and its range Long.MAX_VALUE..0
    // contains nothing, so the answer is true.
    val timeRange = list.getTimeRange()
    // This is true only when endTs falls outside the list's range. For a range of 100..500, endTs
    // 300 gives false and endTs 600 gives true.
    return !(endTs <= timeRange.last && timeRange.first <= endTs)
}

/**
 * An empty collection gives Long.MAX_VALUE..0, an empty range, so any endTs falls outside it.
 */
internal fun Collection<BaseMessage>.getTimeRange() = computeOldestTs(this)..computeLatestTs(this)
