/*
 * One scheduled game between two teams, pointing back to its series; equality compares type,
 * teams, day and time but not the parent series.
 */
package com.garlalix.softworks.ootpscheduler.elements

import com.garlalix.softworks.ootpscheduler.structure.Team

class Game {

    Series parent
    SeriesType type
    Team home
    Team away
    Day day
    int time

    @Override
    boolean equals(Object o) {
        if(!(o instanceof Game)) return false
        Game og = (Game)o
        return (this.type == og.type && this.home == og.home && this.away == og.away && this.day == og.day && this.time == og.time)
    }

    @Override
    int hashCode() {
        return Objects.hash(type, home, away, day, time)
    }

    /**
     * Returns null when t is neither the home nor the away team.
     */
    Team getOtherTeam(Team t) {
        if(home == t) return away
        if(away == t) return home
        return null
    }

    @Override
    String toString() {
        return "${type} game ${home} vs. ${away} ${day}:${time}"
    }
}
