/*
 * A group of teams that play each other in series of one type.
 */
package com.garlalix.softworks.ootpscheduler.structure

import com.garlalix.softworks.ootpscheduler.elements.SeriesType

class OpponentPool {
    SeriesType type
    List<Team> teams = []

    int size() {
        return teams.size()
    }
}
