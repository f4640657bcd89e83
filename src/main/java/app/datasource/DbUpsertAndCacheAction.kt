package app.datasource

import app.groupchannel.BaseChannel
import db.Repository

/**
 * Does the same upsertChannel as DbUpsertAction; the caller does the memory write.
 */
internal class DbUpsertAndCacheAction(private val channel: BaseChannel) : BaseDataSource.DbJob<Repository, Boolean> {
    override fun invoke(dao: Repository) = upsertChannel(dao)

    private fun upsertChannel(dao: Repository) = dao.upsertChannel(channel) > 0
}
