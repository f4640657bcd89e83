/*
 * Two sort directions; the DESC test means that anything other than DESC, which is ASC, gives ">".
 */
package groupchannel

/** Direction of a sorted list; the name is written into SQL ORDER BY clauses. */
enum class SortOrder {
    ASC,
    DESC;

    /** The comparison that keeps the rows after a page's last value: smaller for DESC, larger for ASC. */
    val paginationOperator: String
        get() = if (this == DESC) "<" else ">"
}
