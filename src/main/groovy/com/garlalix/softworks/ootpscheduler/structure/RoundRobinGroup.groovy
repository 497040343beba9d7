/*
 * Builds round-robin pairings for one opponent pool with a two-column rotation, and copies a
 * template series onto a schedule once per pairing. The constructor shuffles the pool into two
 * columns. getMatchups pairs the columns by position, rotate shifts teams across the column ends
 * and flips the home side, and copySeries stamps the current pairings onto the destination days.
 * Slot counters let a pool skip a turn so that it stays in step with its category's cycle.
 */
package com.garlalix.softworks.ootpscheduler.structure

import com.garlalix.softworks.ootpscheduler.elements.Day
import com.garlalix.softworks.ootpscheduler.elements.Game
import com.garlalix.softworks.ootpscheduler.elements.Schedule
import com.garlalix.softworks.ootpscheduler.elements.Series

import java.math.BigDecimal

class RoundRobinGroup {
    protected OpponentPool pool
    protected boolean rightHome = false
    private boolean hasBye = false // if false, an "outside" team jojos back and forth
    // Above 1 only when a pool has an odd number of teams: poolSize / (poolSize - 1)
    private BigDecimal ownCycleTime = 0
    /**
     * The category's cycle time. When it is above 1, copySeries compares the two running slot
     * counters to decide whether to skip a turn.
     */
    private BigDecimal categoryCycleTime
    private BigDecimal categorySlotsFilled = 0
    private BigDecimal ownSlotsFilled = 0

    protected Team outsideTeam //only used when !hasBye
    protected List<Team> leftColumn = []
    protected List<Team> rightColumn = []

    RoundRobinGroup(OpponentPool pool, BigDecimal categoryCycleTime) {
        this.categoryCycleTime = categoryCycleTime
        this.pool = pool
        int poolSize = pool.teams.size()
        hasBye = poolSize % 2 == 1
        if(hasBye) {
            ownCycleTime = poolSize / (poolSize - 1)
        } else {
            ownCycleTime = 1
        }
        // Two teams form one fixed pair, so rotate then only flips the home side.
        if(poolSize == 2) {
            rightColumn = [pool.teams[0]]
            leftColumn = [pool.teams[1]]
            return
        } else {
            constructStandardPool()
        }
    }

    private void constructStandardPool() {
        int poolSize = pool.teams.size()
        List shuffledTeams = new ArrayList(pool.teams)
        Collections.shuffle(shuffledTeams)

        // Groovy's int division yields a decimal, which is truncated on assignment. Seven teams
        // give 3, raised to 4, so the last team in the left column has no right partner and sits
        // out.
        int firstHalf = poolSize/2
        if(hasBye) {
            firstHalf = firstHalf + 1
        }
        for(int i = 0; i < firstHalf; i++) {
            leftColumn.add(shuffledTeams[i])
        }
        // For six teams, left holds shuffled indices 0–2, right holds 3–4, and index 5 becomes the
        // outside team.
        int secondHalf = poolSize
        if(! hasBye) {
            secondHalf = poolSize - 1 //exclude the jojoing extra outside team
            outsideTeam = shuffledTeams[poolSize - 1]
        }
        for(int i = firstHalf; i < secondHalf; i++) {
            rightColumn.add(shuffledTeams[i])
        }

    }

    List<Game> getMatchups() {
        List games = []

        for (int i = 0; i < rightColumn.size(); i++) {
            Game g = new Game()
            if(rightHome) {
                g.home = rightColumn[i]
                g.away = leftColumn[i]
            } else {
                g.home = leftColumn[i]
                g.away = rightColumn[i]
            }
            games = games + g
        }

        // The outside team meets whichever team is currently last in the left column, so each
        // rotate changes its opponent.
        if(! hasBye && size() > 2) { //the outside team jojos between
            Game g = new Game()
            Team insideTeam = leftColumn[-1]
            if(rightHome) {
                g.home = insideTeam
                g.away = outsideTeam
            } else {
                g.home = outsideTeam
                g.away = insideTeam
            }
            games = games + g
        }

        return games
    }

    void rotate() {
        rightHome = ! rightHome

        if(size() > 2) {
            // Moving right's first team to the front of left and left's last team to the end of
            // right keeps both column sizes fixed while cycling the teams.
            leftColumn.add(0, rightColumn.remove(0))
            rightColumn.add(leftColumn.remove(leftColumn.size() - 1))
        }
    }

    String toString() {
        return "Outside: ${outsideTeam} Left column: ${leftColumn} Right column: ${rightColumn}"
    }

    /**
     * Equals rounds × (size − 1); for example, six teams over 2 rounds gives 10.
     */
    int matchupCountForRounds(int rounds) {
        return (size() * rounds) - rounds
    }

    int size() {
        return pool.size()
    }

    void copySeries(Schedule destination, Series template) {
        if(categoryCycleTime > 1) {

            BigDecimal hypotheticalSlotsFilled = ownSlotsFilled + ownCycleTime
            // Once the category has moved a full slot ahead of this pool, nothing is scheduled and
            // both counters restart. For example, own 1 against category 7/6 reaches a gap of
            // about 1 after six calls, so the seventh call is skipped.
            if(categorySlotsFilled - ownSlotsFilled >= 1) {
                categorySlotsFilled = 0
                ownSlotsFilled = 0
                return
            }
            if (size() == 7) {
                println "${template.type} Not skipping: ${ownSlotsFilled} (${ownCycleTime}) Category slots: ${categorySlotsFilled} (${categoryCycleTime})"
            }
        }

        List<Game> matchups = getMatchups()

        for(Game matchup : matchups) {
            Series copy = new Series(
                    t1: matchup.home, t2: matchup.away, startDay: template.startDay, endDay: template.endDay,
                    length: template.length, type: template.type
            )
            for(Game g : template.games) {
                Game game = new Game()
                // Games land on the destination day at the template game's index, so both
                // schedules must index their days the same way.
                game.day = destination.schedule[g.day.index]
                game.home = matchup.home
                game.away = matchup.away
                game.parent = copy
                game.type = template.type
                copy.games = copy.games + game

                game.day.gamesToday = game.day.gamesToday + game
                game.day.seriesOngoingToday = game.day.seriesOngoingToday + copy
                // A team is listed once per day, however many games it plays.
                if(! game.day.teamsPlayingToday.contains(game.home)) {
                    game.day.teamsPlayingToday = game.day.teamsPlayingToday + game.home
                }
                if(! game.day.teamsPlayingToday.contains(game.away)) {
                    game.day.teamsPlayingToday = game.day.teamsPlayingToday + game.away
                }

                destination.totalGamesScheduled++
            }
            // startDay is treated as 1-based here, unlike the game day indices above.
            Day startDay = destination.schedule[template.startDay - 1]
            startDay.seriesStartingToday = startDay.seriesStartingToday + copy
            destination.totalSeriesScheduled++
            copy.t1.putSeries(copy)
            copy.t2.putSeries(copy)
        }

        // The counters advance only on calls that actually copied series.
        ownSlotsFilled += ownCycleTime
        categorySlotsFilled += categoryCycleTime
    }

}
