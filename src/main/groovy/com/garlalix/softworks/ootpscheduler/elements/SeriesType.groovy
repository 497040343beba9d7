/*
 * The kind of a series or game. The three league categories map to the Scheduler.INDEX_ positions
 * used by preferredSeriesLengths and Team.seriesByOpponent.
 */
package com.garlalix.softworks.ootpscheduler.elements

import com.garlalix.softworks.ootpscheduler.Scheduler

enum SeriesType {
    UNSET, BREAK, DIVISIONAL, SUBLEAGUE, INTERLEAGUE, ALLSTAR

    /**
     * -1 for the types that are not a league category.
     */
    int index() {
        switch (this) {
            case DIVISIONAL: return Scheduler.INDEX_DIVISIONAL
            case SUBLEAGUE: return Scheduler.INDEX_SUBLEAGUE
            case INTERLEAGUE: return Scheduler.INDEX_INTERLEAGUE
            default: return -1
        }
    }

    static SeriesType forIndex(int index) {
        return values().find { it.index() == index }
    }

    /**
     * The series type of the same name as the day type.
     */
    static SeriesType getSeriesTypeForDayType(DayType dayType) {
        return valueOf(dayType.name())
    }
}
