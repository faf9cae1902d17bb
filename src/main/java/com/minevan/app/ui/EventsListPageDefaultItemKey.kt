/*
 * Function object that ignores its argument and returns null for any item.
 */
package com.minevan.app.ui

object EventsListPageDefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
