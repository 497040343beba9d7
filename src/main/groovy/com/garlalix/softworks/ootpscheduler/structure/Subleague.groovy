/*
 * A subleague of the league; it joins the league it is built with.
 */
package com.garlalix.softworks.ootpscheduler.structure

class Subleague {
    int id
    List<Division> divisions = []

    Subleague(League league) {
        league.subleagues.add(this)
    }

    List<Team> getTeams() {
        return divisions.collectMany { it.teams }
    }
}
