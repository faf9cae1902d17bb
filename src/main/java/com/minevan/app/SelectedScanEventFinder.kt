/*
 * Returns the first event whose id equals the selected id, or null when no event matches.
 */
package com.minevan.app

import com.minevan.app.data.Event

class SelectedScanEventFinder {
    operator fun invoke(events: List<Event>, selectedEventId: String?): Event? {
        return events.firstOrNull { it.id == selectedEventId }
    }
}
