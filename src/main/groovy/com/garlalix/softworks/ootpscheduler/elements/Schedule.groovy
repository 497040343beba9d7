/*
 * Builds a season calendar of numbered days and then reshapes the games attached to them.
 * initialize lays out the days with weekday codes, weekly off days and an optional all-star game
 * inside a block of break days. It also records that block's bounds, which moveBreaksToEndOfSeries
 * reads later, so initialize must run before any other method. homeAwayBalance flips home and away
 * on whole series to even out each team's counts, and scheduleIntraday gives every game a start
 * time. The print methods render the finished calendar as a day list or as a team grid.
 */
package com.garlalix.softworks.ootpscheduler.elements

import com.garlalix.softworks.ootpscheduler.Scheduler
import com.garlalix.softworks.ootpscheduler.structure.OpponentPool
import com.garlalix.softworks.ootpscheduler.structure.Team

class Schedule {

    /**
     * Set by initialize; only the all-star diagnostics check it, while the balancing messages
     * always print.
     */
    public boolean DEBUG

    public int totalSeriesScheduled = 0
    public int totalGamesScheduled = 0

    private Scheduler scheduler

    // scheduled
    private List<Day> schedule = []
    boolean success = false
    /**
     * Day number (not list index) of the first break day before the all-star game; with no
     * all-star game it stays 0.
     */
    int firstAllstarBreakDay = 0
    /**
     * Day number of the all-star game, or 0 when none was placed.
     */
    private int allstarDay = 0
    /**
     * Day number of the last break day after the all-star game.
     */
    int lastAllstarBreakDay = 0
    int slotConflicts = 0
    
    /**
     * Appends one Day per step of i; the break days after the all-star game are created inside the
     * same step and skipped by advancing i, so they count toward length.
     */
    void initialize(Scheduler scheduler, int length, boolean debug) {
        this.scheduler = scheduler
        this.DEBUG = debug

        // A start weekday of -1 turns weekday tracking off, so every day keeps code -1 and no
        // weekly off days apply.
        int dayCode = scheduler.startDayOfWeek
     
        // Groovy's / on ints gives a decimal, so the fraction is not truncated to zero; e.g.
        // length 180 and 55 percent give day 99.
        int preferredAllstarDay = length * (double) (scheduler.allstarPercentage / 100)
        int allstarDayOfWeek = scheduler.allstarDayOfWeek
     
        // The break block including the game day spans allstarBreakDays days: 3 gives 1 before and
        // 1 after, while 4 gives 2 and 2, then one fewer before, so 1 before and 2 after.
        int breakDaysBeforeAllstarGame = scheduler.allstarBreakDays / 2
        int breakDaysAfterAllstarGame = scheduler.allstarBreakDays / 2
            
        if (scheduler.allstarBreakDays % 2 == 0) {
            breakDaysBeforeAllstarGame--
        }
        
        boolean allstarScheduled = false 
        
        // A negative percentage means no all-star game, so the search below never fires.
        if (scheduler.allstarPercentage < 0) {
            allstarScheduled = true 
        }
        
        for (int i = 0; i < length; i++) {

            Day d = new Day()
            d.number = i + 1
            d.dayCode = dayCode
            
            // The weekday code advances only when tracking is on; days falling on an off weekday
            // start as BREAK.
            if (dayCode != -1) {
                if (scheduler.offDaysOfWeek.contains(dayCode)) {
                    d.type = DayType.BREAK
                }
                dayCode = (dayCode + 1) % 7
            }
            
            // Takes the first day at or after the preferred day that also passes the alignment
            // test; if none does before the loop ends, no game is placed.
            if (d.number >= preferredAllstarDay && !allstarScheduled) {
                // without a fixed all-star weekday, the game goes where a series would start after the break
                if ((allstarDayOfWeek == -1 && (d.number - breakDaysBeforeAllstarGame) % scheduler.largestPreferredSeriesLength == 1)
                    || (allstarDayOfWeek != -1 && d.dayCode == allstarDayOfWeek)) {
                    // With 1 break day before and a largest series length of 3, days 2, 5, 8 and
                    // so on pass the unfixed-weekday test.
                    if (DEBUG) { println("Scheduling all-star game around ${d.number}.") }
                    // ALLSTAR replaces any BREAK set just above for an off weekday.
                    d.type = DayType.ALLSTAR
                    allstarDay = d.number
                    Game g = new Game()
                    g.day = d
                    // Team 0 of the all-star pair is home and team 1 away; 1905 uses the same HHMM
                    // integer form the print methods read.
                    g.home = scheduler.league.allstarTeams[0]
                    g.away = scheduler.league.allstarTeams[1]
                    g.time = 1905
                    g.type = SeriesType.ALLSTAR
                    // Ongoing only, so printScheduleByDay lists the game but no league count sees it.
                    g.parent = new Series(type: SeriesType.ALLSTAR, length: 1, startDay: d.number, endDay: d.number, games: [g])
                    d.seriesOngoingToday += g.parent
                    d.gamesToday += g
                    schedule += d
                    // List index k holds day number k+1, so schedule[i - j] reaches the days
                    // already appended just before the game.
                    for (int j = 1; j <= breakDaysBeforeAllstarGame; j++) {
                        d = schedule[i - j]
                        d.type = DayType.BREAK
                    }
                    // dayCode was already advanced past the game day above, so these appended
                    // break days carry the following weekdays.
                    for (int j = 1; j <= breakDaysAfterAllstarGame; j++) {
                        d = new Day()
                        d.number = i + j + 1
                        d.dayCode = dayCode
                        d.type = DayType.BREAK
                        schedule += d
                        if (dayCode != -1) {
                            dayCode = (dayCode + 1) % 7
                        }
                    }
                    // E.g. game on day 100 with 1 before and 2 after gives bounds 99 and 102.
                    firstAllstarBreakDay = allstarDay - breakDaysBeforeAllstarGame
                    lastAllstarBreakDay = allstarDay + breakDaysAfterAllstarGame
                    if (DEBUG) { println("Break days before: ${breakDaysBeforeAllstarGame} First allstar day: ${firstAllstarBreakDay}") }
                    if (DEBUG) { println("Break days after: ${breakDaysAfterAllstarGame} Last allstar day: ${lastAllstarBreakDay}") }
                    allstarScheduled = true
                    // Skips the break days just appended, so the next pass builds the day after
                    // the block.
                    i = i + breakDaysAfterAllstarGame
                } else {
                    schedule += d
                }
            } else {
                schedule += d
            }
                        
        }
        
    }

    /**
     * Hands out the live list that every other method iterates, not a copy.
     */
    List<Day> getSchedule() {
        return schedule
    }

    /**
     * Flattens each day's games in calendar order.
     */
    List<Game> getAllGames() {
        List games = []
        for (Day d : schedule) {
            games.addAll(d.gamesToday)
        }
        return games
    }

    /**
     * Two passes: first every team flips away series against each opponent of each series type
     * while it trails badly; then balancePoolsTakeHomeGames shifts home games inside each opponent
     * pool.
     */
    void homeAwayBalance() {

        Integer seriesSwapped = 0
        println("Running initial balance pass...")

        for (Team t : scheduler.league.teams) {
            // Covers every series type index from divisional through interleague inclusive.
            for (int i = Scheduler.INDEX_DIVISIONAL; i < Scheduler.INDEX_INTERLEAGUE + 1; i++) {
                Map series = t.seriesByOpponent[i]
                SeriesType type = SeriesType.forIndex(i)
                series.each { opponent, seriesList ->
                    int homeAwayDifference = t.getHomeGamesAgainst(this, type, opponent).size() - t.getAwayGamesAgainst(this, type, opponent).size()
                    // same pool teams have another pass in which some of these swaps can be undone as needed
                    int limit = (-Scheduler.preferredSeriesLengths[i] * 2)
                    // Each flipped game turns one away game into a home game, moving the
                    // difference by 2; e.g. preferred length 3 gives limit -6, and one 3-game flip
                    // takes -6 to 0 and ends the loop.
                    while (homeAwayDifference <= limit) {
                        // The away series is chosen at random among the series of this type
                        // against this opponent, since only those move the difference.
                        List awaySeries = t.getAwaySeriesAgainst(this, opponent).findAll { it.type == type }
                        Collections.shuffle(awaySeries)
                        for (Game g : awaySeries[0].games) {
                            g.home = t
                            g.away = opponent
                            homeAwayDifference += 2
                        }
                        seriesSwapped++
                    }
                }
            }
        }

        println("Done. Swapped ${seriesSwapped} series.")
        println("Taking extra home games...")

        int result = balancePoolsTakeHomeGames()
        println("Done. Swapped ${result} series.")

        seriesSwapped += result

        println("Balancing finished: swapped H/A teams for ${seriesSwapped} series.")
    }

    /**
     * Per pool, teams with more home than away games in the pool are donors and those with fewer
     * are takers; even teams are in neither list. Each taker gets at most one direct flip against
     * a donor, then three-team rotations until its deficit is gone or no rotation is found.
     * Returns the number of series flipped.
     */
    private int balancePoolsTakeHomeGames() {

        int seriesSwapped = 0

        for (OpponentPool pool : scheduler.league.allPools()) {

            List<Team> teamsAbove500 = []
            List<Team> teamsBelow500 = []
            for (Team t : pool.teams) {
                if (t.getHomeGamesAgainst(this, pool).size() > t.getAwayGamesAgainst(this, pool).size()) {
                    teamsAbove500 += t
                } else if (t.getAwayGamesAgainst(this, pool).size() > t.getHomeGamesAgainst(this, pool).size()) {
                    teamsBelow500 += t
                }
            }

            for (Team t : teamsBelow500) {

                // E.g. 40 away and 34 home games in the pool give 6 games needed.
                int gamesNeeded = t.getAwayGamesAgainst(this, pool).size() - t.getHomeGamesAgainst(this, pool).size()

                // first, do we need to play in-pool series?

                for (Team opponent : teamsAbove500) {
                    int difference = t.getHomeGamesAgainst(this, pool.type, opponent).size() - t.getAwayGamesAgainst(this, pool.type, opponent).size()
                    // Only a donor that leads this team by at least one preferred-length series is
                    // eligible; the break at the end of this block ends the direct pass after one
                    // flip.
                    if (difference <= -Scheduler.preferredSeriesLengths[pool.type.index()]) {
                        List awaySeries = t.getAwaySeriesAgainst(this, opponent)
                        Collections.shuffle(awaySeries)
                        Series toSwap = null
                        for (Series s : awaySeries) {
                            if (s.type == pool.type) {
                                toSwap = s
                                break
                            }
                        }
                        if (toSwap == null) {
                            // No away series of the pool's type exists, so the direct pass stops
                            // for this team.
                            break // if we can't swap anything
                        }
                        for (Game g : toSwap.games) {
                            g.home = t
                            g.away = opponent
                            difference += 2
                            gamesNeeded -= 2
                        }
                        seriesSwapped++
                        if (difference >= -Scheduler.preferredSeriesLengths[pool.type.index()]) {
                            // then we've now got a balanced series here, so no need to keep in future loops
                            teamsAbove500 = teamsAbove500 - opponent
                        }
                        break
                    }
                }

                // Rotation: the donor hands a home series to a shared opponent, and that opponent
                // hands a home series to this team, so the donor loses home games and this team
                // gains them.
                while (gamesNeeded > 0) {

                    boolean progress = false

                     for (Team donor : teamsAbove500) {

                        // getCommonOpponents returns a new list, so the removeAll below leaves
                        // team data untouched.
                        List teams = getCommonOpponents(t, pool.type, [donor])
                        // Drops shared opponents that already host this team more than it hosts
                        // them and also host the donor more than it hosts them, and those with no
                        // home series of the pool's type for either leg of the rotation.
                        teams.removeAll { passthrough ->
                            int extraThisVsPassthroughHome = t.getHomeGamesAgainst(this, pool.type, passthrough).size() - t.getAwayGamesAgainst(this, pool.type, passthrough).size()
                            int extraPassthroughVsDonorHome = passthrough.getHomeGamesAgainst(this, pool.type, donor).size() - passthrough.getAwayGamesAgainst(this, pool.type, donor).size()
                            return (extraThisVsPassthroughHome > 0 && extraPassthroughVsDonorHome > 0) ||
                                !donor.getHomeSeriesAgainst(this, passthrough).any { it.type == pool.type } ||
                                !passthrough.getHomeSeriesAgainst(this, t).any { it.type == pool.type }
                        }

                        // The donor's pool-wide home surplus, lowered by 2 per flipped game; at 0
                        // or below the donor is dropped from the list.
                        int donorGamesAbove500 = donor.getHomeGamesAgainst(this, pool).size() - donor.getAwayGamesAgainst(this, pool).size()

                        if (teams.size() > 0) {

                            // Every shared opponent left can take both legs, so a rotation is
                            // made.
                            progress = true
                            Collections.shuffle(teams)
                            Team passthrough = teams[0]

                            List homeSeries = donor.getHomeSeriesAgainst(this, passthrough)
                            Collections.shuffle(homeSeries)
                            Series toSwap = null
                            for (Series s : homeSeries) {
                                if (s.type == pool.type) {
                                    toSwap = s
                                    break
                                }
                            }
                            if (toSwap == null) {
                                break // if we can't swap anything
                            }
                            for (Game g : toSwap.games) {
                                g.home = passthrough
                                g.away = donor
                                donorGamesAbove500 -= 2
                            }
                            seriesSwapped++
                            if (donorGamesAbove500 <= 0) {
                                // minus builds a new list; the loop in progress still walks the
                                // old one, but the break below restarts the while loop with the
                                // reduced list.
                                teamsAbove500 = teamsAbove500 - donor
                            }

                            homeSeries = passthrough.getHomeSeriesAgainst(this, t)
                            Collections.shuffle(homeSeries)
                            toSwap = null
                            for (Series s : homeSeries) {
                                if (s.type == pool.type) {
                                    toSwap = s
                                    break
                                }
                            }
                            if (toSwap == null) {
                                break // if we can't swap anything
                            }
                            for (Game g : toSwap.games) {
                                g.home = t
                                g.away = passthrough
                                gamesNeeded -= 2
                            }

                            seriesSwapped++
                            break // and we're on to recalculating for the next iteration
                        }

                     }

                    // No donor offered a shared opponent, so this team keeps its remaining
                    // deficit.
                    if (!progress) {
                        break
                    }

                }

            }

        }

        return seriesSwapped

    }

    /**
     * For each break day that a series runs through, outside the all-star window, trades places
     * with one of that series' game days: the break day takes that day's type, and the game day
     * becomes the break.
     */
    void moveBreaksToEndOfSeries() {

        for (Day d : schedule) {
            if (d.type == DayType.BREAK && d.seriesOngoingToday.size() > 0) {
                // Narrows the skipped window: with bounds 99 and 102 around a game on day 100 the
                // window becomes 100 to 101, so the outer break days are still handled.
                int firstAllstarDay = firstAllstarBreakDay
                if (firstAllstarDay < allstarDay) {
                    firstAllstarDay++
                }
                int lastAllstarDay = lastAllstarBreakDay
                if (lastAllstarDay > allstarDay + 1) {
                    lastAllstarDay--
                }
                if (d.index >= firstAllstarDay && d.index <= lastAllstarDay) {
                    continue
                }
                // Only the first series running through the break is handled per day.
                Series toSwap = d.seriesOngoingToday[0]
                Game lastGame = null
                Game firstGame = null
                for (Game g : toSwap.games) {
                    // Starts from the first game in list order and moves to later games only while
                    // the current choice's weekday code is not in nonOffDaysOfWeek.
                    if ((lastGame == null || g.day.index > lastGame.day.index) && (lastGame == null || !scheduler.nonOffDaysOfWeek.contains(lastGame.day.dayCode))) {
                        lastGame = g
                    }
                    if ((firstGame == null || g.day.index < firstGame.day.index) && (firstGame == null || !scheduler.nonOffDaysOfWeek.contains(firstGame.day.dayCode))) {
                        firstGame = g
                    }
                }
                // Both stay null only when the series has no games.
                if (lastGame == null && firstGame == null) {
                    continue
                }
                // lastGame is set whenever the series has any game, so it is normally the one
                // moved.
                Game toMove = lastGame == null ? firstGame : lastGame
                d.type = toMove.day.type
                toMove.day.type = DayType.BREAK
                boolean moveStart = false
                // If the series started on the vacated day, its start marker moves with the game
                // to the break day.
                if (toMove.day.seriesStartingToday.contains(toMove.parent)) {
                    moveStart = true
                    toMove.day.seriesStartingToday = toMove.day.seriesStartingToday - toMove.parent
                }
                toMove.day.seriesOngoingToday = []
                toMove.day = d
                if (moveStart) {
                    toMove.day.seriesStartingToday += toMove.parent
                }
            }
        }

    }

    /**
     * Unions the opponents of all given teams for the type and intersects that set with this
     * team's opponents, returning a fresh list.
     */
    private List<Team> getCommonOpponents(Team t, SeriesType type, List<Team> otherTeams) {
        List commonOpponents = []
        Set otherTeamsOpponents = []
        for (Team other : otherTeams) {
            otherTeamsOpponents.addAll(other.getOpponentTeams(type))
        }
        commonOpponents.addAll(otherTeamsOpponents.intersect(t.getOpponentTeams(type)))
        return commonOpponents
    }

    /**
     * For each day, spreads start times evenly from the first to the last start time, with
     * simultaneousGames games per slot, and hands them out to the day's games in shuffled order.
     */
    void scheduleIntraday() {

        for (Day d : schedule) {

            List games = []
            games.addAll(d.gamesToday)
            Collections.shuffle(games)

            // first option fill them in evenly
            List startTimes = []
            // Integer casts truncate: first 1300, last 1900, 8 games, 2 at once give 600 / 4 =
            // 150, so slots 1300, 1450, 1600, 1750 and 1900. Slots stop once every game has one,
            // so a step of 0 (equal first and last start) puts all games at the first start.
            int step = (scheduler.lastStartTime - scheduler.firstStartTime) / Math.max((int) (games.size() / scheduler.simultaneousGames), 1)
            for (int i = scheduler.firstStartTime; i <= scheduler.lastStartTime && startTimes.size() < games.size(); i += step) {
                int hours = (int)(i / 100)
                // Takes the tens digit of the minutes, so 1450 yields 5.
                int minutes = (int)(i / 10) % 10
                // round to the nearest hour or half hour
                int differenceFromHalfHour = Math.abs(minutes - 5)
                int differenceFromPrevHour = Math.abs(minutes - 0)
                int differenceFromNextHour = Math.abs(minutes - 10)
                // Tens digits 0 to 2 round to :00, 3 to 7 to :30 and 8 or 9 to the next hour; so
                // 1450 becomes 1430 and 1750 becomes 1730.
                if (differenceFromHalfHour < differenceFromPrevHour && differenceFromHalfHour < differenceFromNextHour) {
                    minutes = 30
                } else if (differenceFromNextHour < differenceFromHalfHour && differenceFromNextHour < differenceFromPrevHour) {
                    hours++
                    minutes = 0
                } else if (differenceFromPrevHour <= differenceFromHalfHour && differenceFromPrevHour <= differenceFromNextHour) {
                    minutes = 0
                }
                for (int j = 0; j < scheduler.simultaneousGames; j++) {
                    // Each slot is added once per simultaneous game, with startOffset applied
                    // after rounding.
                    startTimes += (hours * 100 + minutes + scheduler.startOffset)
                }
            }
            for (Game g : games) {
                // Each game takes one entry off the list; the day's games were shuffled first, so
                // games are matched to slots at random.
                g.time = startTimes.pop()
            }

        }

    }

    /**
     * Number of the last day whose teamsPlayingToday is Groovy-true, or 0 if no day has any.
     */
    int getLastDay() {
        int lastDay = 0
        for (Day d : schedule) {
            if (d.teamsPlayingToday) {
                lastDay = d.number
            }
        }
        return lastDay
    }

    /**
     * Prints day by day up to the last playing day; BREAK, DIVISIONAL, SUBLEAGUE and INTERLEAGUE
     * days print only their label, and games are listed for other day types.
     */
    void printScheduleByDay() {

        int lastDay = getLastDay()

        for (Day d in schedule) {
            if (d.number > lastDay) {
                break
            }
            println("Day ${d.number}")
            if (d.type == DayType.BREAK) {
                println("Break")
            } else if (d.type == DayType.DIVISIONAL) {
                println("Divisional")
            } else if (d.type == DayType.SUBLEAGUE) {
                println("Subleague")
            } else if (d.type == DayType.INTERLEAGUE) {
                println("Interleague")
            } else {
                // Series span several days, so games of an ongoing series that fall on other days
                // are skipped.
                for (Series s in d.seriesOngoingToday) {
                    for (Game g in s.games) {
                        if (g.day != d) {
                            continue
                        }
                        print("\t")
                        if (g.type == SeriesType.ALLSTAR) {
                            // Times below 1000 get a leading zero, so 905 prints as 0905.
                            println("All-star game @ ${g.time < 1000 ? "0" + g.time : g.time}")
                        } else {
                            println("${g.home} vs ${g.away} @ ${g.time < 1000 ? "0" + g.time : g.time}")
                        }
                    }
                }
            }
            println("")
            if (d.number == lastDay) {

            }
        }

    }

    /**
     * Prints one row per day up to the last playing day and one 4-character column per team,
     * showing the opponent's id with H or A, or blanks when the team is idle.
     */
    void printScheduleGrid() {

        // Six characters match the six-space indent of the header row, so team columns line up.
        int startPadding = 6

        String firstLine = "      "
        for (Team t : scheduler.league.teams) {
            firstLine += "${t.id}".padLeft(3)
            firstLine += " "
        }
        println(firstLine)

        int lastDay = getLastDay()

        for (Day d in schedule) {
            if (d.number > lastDay) {
                break
            }
            // first cell is day of week, day number and series type letter
            String dayString = " "
            if (d.dayCode >= 0) {
                dayString = d.getDayLetter()
            }
            String typeString = " "
            if (d.gamesToday.size() > 0) {
                // The row is tagged with the first letter of the type of the day's first game
                // only.
                typeString = d.gamesToday[0].type.toString().substring(0, 1)
            }
            String numberString = "${dayString}${d.number}${typeString}"

            String line = numberString.padLeft(startPadding) + " "

            for (Team t in scheduler.league.teams) {


                Game g = d.getTeamGameToday(t)
                String lineComponent = ""
                if (g != null) {
                    Team other = g.getOtherTeam(t)
                    if (other != null) {
                        String homeAwayCode = "A"
                        if (g.home == t) {
                            homeAwayCode = "H"
                        }
                        lineComponent = ("${other.id}${homeAwayCode}".padLeft(3) + " ")
                    }
                }
                if (lineComponent == "") {
                    lineComponent = "    "
                }
                line += lineComponent
            }
            println(line)
        }

    }

}
