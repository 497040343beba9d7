/*
 * A team of a division; it joins the division it is built with, unless that is null, as for the
 * all-star sides. It files the series it plays by type and opponent, and reads home and away from a
 * schedule's games, since balancing flips Game.home and Game.away but leaves Series.t1 and t2.
 * Every list returned is new, so callers may shuffle it.
 */
package com.garlalix.softworks.ootpscheduler.structure

import com.garlalix.softworks.ootpscheduler.elements.Game
import com.garlalix.softworks.ootpscheduler.elements.Schedule
import com.garlalix.softworks.ootpscheduler.elements.Series
import com.garlalix.softworks.ootpscheduler.elements.SeriesType

class Team {
    int id
    Division division
    /**
     * One map per series type index, from opponent to the series against it.
     */
    List<Map<Team, List<Series>>> seriesByOpponent = [[:], [:], [:]]

    Team(Division division) {
        this.division = division
        if (division != null) {
            division.teams.add(this)
        }
    }

    /**
     * Files the series under the other team of it.
     */
    void putSeries(Series series) {
        Team opponent = series.t1 == this ? series.t2 : series.t1
        seriesByOpponent[series.type.index()].get(opponent, []).add(series)
    }

    List<Team> getOpponentTeams(SeriesType type) {
        return new ArrayList(seriesByOpponent[type.index()].keySet())
    }

    List<Game> getHomeGamesAgainst(Schedule schedule, SeriesType type, Team opponent) {
        return schedule.allGames.findAll { Game g -> g.type == type && g.home == this && g.away == opponent }
    }

    List<Game> getAwayGamesAgainst(Schedule schedule, SeriesType type, Team opponent) {
        return opponent.getHomeGamesAgainst(schedule, type, this)
    }

    /**
     * Games of the pool's type with this team home against any team of the pool.
     */
    List<Game> getHomeGamesAgainst(Schedule schedule, OpponentPool pool) {
        return schedule.allGames.findAll { Game g -> g.type == pool.type && g.home == this && g.away in pool.teams }
    }

    List<Game> getAwayGamesAgainst(Schedule schedule, OpponentPool pool) {
        return schedule.allGames.findAll { Game g -> g.type == pool.type && g.away == this && g.home in pool.teams }
    }

    /**
     * Series of any type against the opponent whose games have this team at home.
     */
    List<Series> getHomeSeriesAgainst(Schedule schedule, Team opponent) {
        return schedule.allGames.findAll { Game g -> g.home == this && g.away == opponent }*.parent.unique()
    }

    List<Series> getAwaySeriesAgainst(Schedule schedule, Team opponent) {
        return opponent.getHomeSeriesAgainst(schedule, this)
    }

    String toString() {
        return "T" + id
    }
}
