/*
 * Turns the filters of a group channel list query into WHERE conditions on an SQLiteQueryBuilder,
 * for reading channels from the local database. Each filter that is set appends a leading AND and
 * then its condition. The builder must therefore already hold a condition before this runs, or the
 * clause would start with AND. Unset filters add nothing, and the same builder is changed and
 * returned. An inverted creation range throws a SendbirdException partway through, and conditions
 * appended before that point stay in the builder.
 */
package app.broadcast

import android.database.sqlite.SQLiteQueryBuilder
import app.error.SendbirdException
import app.groupchannel.ChannelTypeFilter.BROADCAST_CHANNEL_ONLY
import app.groupchannel.ChannelTypeFilter.EXCLUSIVE_CHANNEL_ONLY
import app.groupchannel.ChannelTypeFilter.NONSUPER_CHANNEL_ONLY
import app.groupchannel.ChannelTypeFilter.SUPER_CHANNEL_ONLY
import app.user.MemberState
import db.DatabaseTable
import groupchannel.GroupChannelListQuery
import groupchannel.MemberStateFilter
import groupchannel.PublicChannelFilter.PRIVATE
import groupchannel.PublicChannelFilter.PUBLIC

internal object GroupChannelQueryBuilder {
    fun buildQuery(query: GroupChannelListQuery, builder: SQLiteQueryBuilder): SQLiteQueryBuilder {
        applyFilters(query, builder)
        return builder
    }

    @Throws(SendbirdException::class)
    fun applyFilters(query: GroupChannelListQuery, builder: SQLiteQueryBuilder): SQLiteQueryBuilder {
        if (!query.includeEmpty) {
            builder.appendWhere(" AND ")
            builder.appendWhere("has_last_message = 1")
        }

        if (!query.includeFrozen) {
            builder.appendWhere(" AND ")
            builder.appendWhere("is_frozen = 0")
        }

        if (!query.includeChatNotification) {
            // Not filtered locally.
        }

        // At most one of the four channel-type conditions is added, and any other filter value
        // leaves the channel type unrestricted.
        val channelTypeFilter = query.superChannelFilter
        if (channelTypeFilter == SUPER_CHANNEL_ONLY) {
            builder.appendWhere(" AND ")
            builder.appendWhere("is_super = 1")
        } else if (channelTypeFilter == BROADCAST_CHANNEL_ONLY) {
            builder.appendWhere(" AND ")
            builder.appendWhere("is_broadcast = 1")
        } else if (channelTypeFilter == EXCLUSIVE_CHANNEL_ONLY) {
            builder.appendWhere(" AND ")
            builder.appendWhere("is_exclusive = 1")
        } else if (channelTypeFilter == NONSUPER_CHANNEL_ONLY) {
            builder.appendWhere(" AND ")
            builder.appendWhere("is_super = 0")
        }

        val publicChannelFilter = query.publicChannelFilter
        if (publicChannelFilter == PUBLIC) {
            builder.appendWhere(" AND ")
            builder.appendWhere("is_public = 1")
        } else if (publicChannelFilter == PRIVATE) {
            builder.appendWhere(" AND ")
            builder.appendWhere("is_public = 0")
        }

        val channelUrlFilter = query.channelUrlsFilter
        // A null or empty URL list adds no condition at all, so every channel is returned rather
        // than none.
        if (!channelUrlFilter.isNullOrEmpty()) {
            builder.appendWhere(" AND ")
            builder.appendWhere("channel_url IN " + DatabaseTable.formatArgs(channelUrlFilter))
        }

        val customTypeStartsWithFilter = query.customTypeStartsWithFilter
        if (customTypeStartsWithFilter != null && customTypeStartsWithFilter.isNotEmpty()) {
            builder.appendWhere(" AND ")
            builder.appendWhere("custom_type GLOB ")
            // The value is written as a quoted string literal, so the prefix ab yields custom_type
            // GLOB 'ab*', a case-sensitive prefix match.
            builder.appendWhereEscapeString(customTypeStartsWithFilter + "*")
        }

        val createdBefore = query.createdBefore
        if (createdBefore != null) {
            val createdAfter = query.createdAfter
            // For example, createdBefore 100 with createdAfter 100 or 150 throws code 400111. With
            // createdAfter 50, both bounds are added, and each end of the range is inclusive.
            if (createdAfter != null && createdBefore.toLong() <= createdAfter.toLong()) {
                throw SendbirdException("Invalid value: created_before is less than or equal to created_after.", 400111)
            }

            builder.appendWhere(" AND ")
            builder.appendWhere("created_at <= " + createdBefore.toLong())
        }

        val createdAfter = query.createdAfter
        if (createdAfter != null) {
            builder.appendWhere(" AND ")
            builder.appendWhere("created_at >= ${createdAfter.toLong()}")
        }

        val customTypesFilter = query.customTypesFilter
        if (!customTypesFilter.isNullOrEmpty()) {
            builder.appendWhere(" AND ")
            builder.appendWhere("custom_type IS NOT NULL AND custom_type IN " + DatabaseTable.formatArgs(customTypesFilter))
        }

        val nameContainsFilter = query.channelNameContainsFilter
        if (nameContainsFilter != null) {
            builder.appendWhere(" AND ")
            builder.appendWhere("channel_name LIKE ")
            // This matches the name anywhere, so chat becomes LIKE '%chat%', which SQLite compares
            // without regard to case for ASCII letters.
            builder.appendWhereEscapeString("%$nameContainsFilter%")
        }

        when (query.myMemberStateFilter) {
            MemberStateFilter.JOINED -> {
                builder.appendWhere(" AND ")
                builder.appendWhere("member_state = ")
                builder.appendWhereEscapeString(MemberState.JOINED.value)
            }
            // All three invited variants map to the same stored INVITED state, because only the
            // state value is filtered here. Any other filter value adds no condition.
            MemberStateFilter.INVITED_BY_NON_FRIEND,
            MemberStateFilter.INVITED_BY_FRIEND,
            MemberStateFilter.INVITED -> {
                builder.appendWhere(" AND ")
                builder.appendWhere("member_state = ")
                builder.appendWhereEscapeString(MemberState.INVITED.value)
            }
            else -> {}
        }

        return builder
    }
}
