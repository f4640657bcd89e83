package groupchannel

/** Direction of a sorted list; the name is written into SQL ORDER BY clauses. */
enum class SortOrder {
    ASC,
    DESC;
}
