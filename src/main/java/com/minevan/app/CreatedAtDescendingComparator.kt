/*
 * Orders history entries newest first by comparing createdAt with its arguments swapped.
 */
package com.minevan.app

import com.minevan.app.data.HistoryEntry

class CreatedAtDescendingComparator : Comparator<HistoryEntry> {
    override fun compare(a: HistoryEntry, b: HistoryEntry): Int = compareValues(b.createdAt, a.createdAt)
}
