/*
 * Keeps a set of messages sorted by createdAt, ascending or descending according to the SortOrder
 * given at construction. Every method except size locks on the instance, so reads, inserts and
 * removals from several threads are serialized. The counting and peek methods translate between
 * the set's internal order and time order, so their results mean the same under either sort order.
 */
package app.message.send

import groupchannel.SortOrder
import app.log.Logger
import app.message.BaseMessage
import java.util.Comparator
import java.util.TreeSet

class MessageQueue(
    private val order: SortOrder
) {
    // Orders messages by timestamp, newest first when the order is DESC
    private val comparator = object : Comparator<BaseMessage> {
        override fun compare(o1: BaseMessage, o2: BaseMessage): Int {
            return when {
                o1.createdAt > o2.createdAt -> when(order) {
                    SortOrder.DESC -> -1
                    else -> 1
                }
                o1.createdAt < o2.createdAt -> when {
                        order == SortOrder.DESC -> 1
                        else -> -1
                    }
                else -> 0
                }
            }
    }

    private val messages = TreeSet(comparator)

    @Synchronized
    fun addAll(messageList: Collection<BaseMessage>) {
        messages.addAll(messageList)
    }

    @Synchronized
    fun clear() {
        messages.clear()
    }

    @Synchronized
    operator fun contains(message: BaseMessage): Boolean {
        return messages.contains(message)
    }

    @Synchronized
    fun toList(): List<BaseMessage> {
        return messages.toList()
    }

    @Synchronized
    fun filter(predicate: (BaseMessage) -> Boolean): List<BaseMessage> {
        return messages.filterTo(ArrayList()) {
            predicate.invoke(it)
        }
    }

    @Synchronized
    fun findById(id: Long): BaseMessage? {
        return messages.find { it.messageId == id }
    }

    @Synchronized
    fun countAfter(ts: Long, inclusive: Boolean): Int {
        // Walks from the newest message toward older ones under either order and stops at the
        // first message at or before ts, so only the newer run is counted; with timestamps 10, 20,
        // 30 and ts 20 the result is 2 when inclusive and 1 otherwise.
        if (messages.isEmpty()) return 0
        var count = 0
        val iter = if (order == SortOrder.DESC) {
            messages.iterator()
        } else {
            messages.descendingIterator()
        }
        while (iter.hasNext()) {
            val message = iter.next()
            if (message.createdAt > ts || (inclusive && message.createdAt == ts)) {
                count++
            } else {
                break
            }
        }
        Logger.log("getCountAfter ts=$ts, count=$count")
        return count
    }

    @Synchronized
    fun countBefore(ts: Long, inclusive: Boolean): Int {
        // Mirrors countAfter, walking from the oldest message and stopping at the first one at or
        // after ts; with 10, 20, 30 and ts 20 it returns 2 inclusive, 1 exclusive.
        if (messages.isEmpty()) return 0
        var count = 0
        val iter = if (order == SortOrder.DESC) {
            messages.descendingIterator()
        } else {
            messages.iterator()
        }
        while (iter.hasNext()) {
            val message = iter.next()
            if (message.createdAt < ts || (inclusive && message.createdAt == ts)) {
                count++
            } else {
                break
            }
        }
        Logger.log("getCountBefore ts=$ts, count=$count")
        return count
    }

    /**
     * Under both orders peekFirst yields the oldest message and peekLast the newest, or null when
     * the set is empty.
     */
    @Synchronized
    fun peekFirst(): BaseMessage? = if(order == SortOrder.DESC) messages.lastOrNull() else messages.firstOrNull()

    @Synchronized
    fun peekLast(): BaseMessage? = if(order == SortOrder.DESC) messages.firstOrNull() else messages.lastOrNull()

    /**
     * The parameter shadows the field; each message is reinserted into the set, and the returned
     * list holds only those that had no timestamp match before.
     */
    @Synchronized
    fun insertNew(messages: List<BaseMessage>): List<BaseMessage> {
        return messages.filter { message ->
            !reinsert(message)
        }
    }

    @Synchronized
    fun isEmpty(): Boolean {
        return messages.isEmpty()
    }

    @Synchronized
    fun removeOlderThan(timestamp: Long): List<BaseMessage> {
        val toRemove = messages.filterTo(ArrayList()) { message ->
            message.createdAt < timestamp
        }
        messages.removeAll(toRemove)
        return toRemove
    }

    @Synchronized
    fun removeByIds(msgIds: List<Long>): List<BaseMessage> {
        val toRemove = messages.filterTo(ArrayList()) {
            msgIds.contains(it.messageId)
        }
        messages.removeAll(toRemove)
        return toRemove
    }

    @Synchronized
    fun removeAll(messages: List<BaseMessage>): Boolean {
        return this.messages.removeAll(messages)
    }

    @Synchronized
    fun pollById(msgId: Long): BaseMessage? {
        val toRemove = messages.find {
            it.messageId == msgId
        } ?: return null
        messages.remove(toRemove)
        return toRemove
    }

    fun size(): Int = messages.size

    @Synchronized
    fun updateAll(messages: List<BaseMessage>): Boolean {
        var updated = false
        messages.forEach {
            if (update(it)) {
                updated = true
            }
        }
        return updated
    }

    /**
     * Removing and re-adding swaps in the new instance; a message whose timestamp is absent is not
     * added, and false is returned.
     */
    @Synchronized
    fun update(message: BaseMessage): Boolean {
        val updated = messages.remove(message)
        if (updated) {
            messages.add(message)
        }
        return updated
    }

    /**
     * Unlike update, the message is added even when nothing was removed; the result tells whether
     * a match existed.
     */
    @Synchronized
    fun reinsert(message: BaseMessage): Boolean {
        val updated = messages.remove(message)
        messages.add(message)
        return updated
    }
}
