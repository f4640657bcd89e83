package app.datasource

import app.groupchannel.BaseChannel
import db.Repository

/**
 * Database job that saves the channel and returns upsertChannel's result.
 */
internal class DbUpsertAction(private val channel: BaseChannel) : BaseDataSource.DbJob<Repository, Boolean> {
    override fun invoke(dao: Repository) = upsertChannel(dao)

    private fun upsertChannel(dao: Repository) = dao.upsertChannel(channel) > 0
}
