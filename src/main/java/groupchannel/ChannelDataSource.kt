package groupchannel

/** The searchable fields of a channel query under the name the query's filter uses. */
typealias ChannelDataSource = SearchField
