/*
 * The whole league: its subleagues, and the opponent pools that Scheduler builds for each series
 * category. Divisions and teams are read through the subleagues, in id order.
 */
package com.garlalix.softworks.ootpscheduler.structure

class League {
    int id
    List<Subleague> subleagues = []
    List<OpponentPool> divisionalPools = []
    List<OpponentPool> subleaguePools = []
    List<OpponentPool> interleaguePools = []
    /**
     * The home [0] and away [1] sides of the all-star game; they belong to no division, so no pool
     * or grid column holds them.
     */
    List<Team> allstarTeams = [new Team(null), new Team(null)]

    List<Division> getDivisions() {
        return subleagues.collectMany { it.divisions }
    }

    List<Team> getTeams() {
        return getDivisions().collectMany { it.teams }
    }

    List<OpponentPool> allPools() {
        return divisionalPools + subleaguePools + interleaguePools
    }

    /**
     * The divisions of every other subleague.
     */
    List<Division> getInterleagueDivisionsFor(Division division) {
        return getDivisions().findAll { it.subleague != division.subleague }
    }
}
