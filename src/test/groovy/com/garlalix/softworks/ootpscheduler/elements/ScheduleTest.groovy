package com.garlalix.softworks.ootpscheduler.elements

import com.garlalix.softworks.ootpscheduler.Scheduler
import com.garlalix.softworks.ootpscheduler.SchedulerTest
import com.garlalix.softworks.ootpscheduler.structure.OpponentPool
import com.garlalix.softworks.ootpscheduler.structure.Team
import org.junit.Test

import static org.junit.Assert.*

class ScheduleTest {

  @Test
  void dayListShowsTheAllStarGameUnderItsDay() {
    Schedule schedule = SchedulerTest.run(SchedulerTest.settings()).schedule
    Day allstarDay = schedule.schedule.find { it.type == DayType.ALLSTAR }
    Game allstarGame = allstarDay.gamesToday[0]
    String output = SchedulerTest.captureOutput { schedule.printScheduleByDay() }
    assertTrue(output.contains("Day ${allstarDay.number}\n\tAll-star game @ ${allstarGame.time}\n\n"))
    assertFalse(allstarDay.seriesStartingToday.any { it.type == SeriesType.ALLSTAR })
  }

  @Test
  void moveBreaksToEndOfSeriesTradesTheBreakForTheLastGameDay() {
    Scheduler scheduler = new Scheduler()
    Schedule calendar = null
    SchedulerTest.captureOutput {
      scheduler.loadSettings(SchedulerTest.settings(break: [start_day_of_week: null, off_days_of_week: null]))
      scheduler.largestPreferredSeriesLength = 3
      scheduler.generateOpponentPools()
      assertTrue(scheduler.doScheduleSizeChecks())
      calendar = scheduler.generateScheduleStructure()
    }
    // A series chosen on a break day is listed on it, ahead of its games.
    Day breakDay = calendar.schedule.find { it.type == DayType.BREAK && it.seriesOngoingToday && it.number < calendar.firstAllstarBreakDay }
    Series series = breakDay.seriesOngoingToday[0]
    Game lastGame = series.games.max { it.day.number }
    Day lastGameDay = lastGame.day
    DayType lastGameDayType = lastGameDay.type

    calendar.moveBreaksToEndOfSeries()

    assertEquals(lastGameDayType, breakDay.type)
    assertEquals(DayType.BREAK, lastGameDay.type)
    assertSame(breakDay, lastGame.day)
  }

  /** A one-division league whose teams, T1 up, form one divisional pool; one day holds all games. */
  static Schedule balancingSchedule(int teamCount) {
    Scheduler scheduler = new Scheduler()
    scheduler.league = scheduler.generateLeagueStructure("SL1D1T${teamCount}")
    scheduler.league.divisionalPools = [new OpponentPool(type: SeriesType.DIVISIONAL, teams: scheduler.league.teams)]
    Schedule schedule = new Schedule()
    schedule.initialize(scheduler, 0, false)
    schedule.schedule.add(new Day(number: 1))
    return schedule
  }

  /** Adds `count` series of `length` games of the type, all hosted by `home`. */
  static void addSeries(Schedule schedule, SeriesType type, Team home, Team away, int count, int length = 1) {
    count.times {
      Series series = new Series(type: type, t1: home, t2: away, length: length)
      length.times { series.games += new Game(parent: series, type: type, home: home, away: away, day: schedule.schedule[0]) }
      schedule.schedule[0].gamesToday.addAll(series.games)
      home.putSeries(series)
      away.putSeries(series)
    }
  }

  @Test
  void initialBalanceFlipsASeriesOfTheTrailingType() {
    Schedule schedule = balancingSchedule(2)
    List<Team> teams = schedule.scheduler.league.teams
    // T1 trails T2 by 6 divisional games, while most series between them are subleague ones.
    addSeries(schedule, SeriesType.DIVISIONAL, teams[1], teams[0], 2, 3)
    addSeries(schedule, SeriesType.SUBLEAGUE, teams[1], teams[0], 100)
    addSeries(schedule, SeriesType.SUBLEAGUE, teams[0], teams[1], 97)
    // With no pools, the initial pass runs alone.
    schedule.scheduler.league.divisionalPools = []
    SchedulerTest.captureOutput { schedule.homeAwayBalance() }
    assertEquals(3, teams[0].getHomeGamesAgainst(schedule, SeriesType.DIVISIONAL, teams[1]).size())
  }

  @Test(timeout = 20000L)
  void rotationsUseOnlySharedOpponentsThatCanTakeBothLegs() {
    // T1 takes, T2 gives and T3 is shared, but T2 hosts no series against T3.
    Schedule schedule = balancingSchedule(3)
    List<Team> teams = schedule.scheduler.league.teams
    addSeries(schedule, SeriesType.DIVISIONAL, teams[0], teams[1], 1)
    addSeries(schedule, SeriesType.DIVISIONAL, teams[1], teams[0], 3)
    addSeries(schedule, SeriesType.DIVISIONAL, teams[2], teams[1], 1)
    addSeries(schedule, SeriesType.DIVISIONAL, teams[2], teams[0], 3)
    OpponentPool pool = schedule.scheduler.league.divisionalPools[0]
    SchedulerTest.captureOutput { schedule.homeAwayBalance() }
    // Only the direct flip against T3 is made.
    assertEquals(2, teams[0].getHomeGamesAgainst(schedule, pool).size())
    assertEquals(5, teams[0].getAwayGamesAgainst(schedule, pool).size())

    // T3 hosts no series against T1, so T2 must not hand T3 a home series for T1.
    schedule = balancingSchedule(3)
    teams = schedule.scheduler.league.teams
    addSeries(schedule, SeriesType.DIVISIONAL, teams[0], teams[1], 1)
    addSeries(schedule, SeriesType.DIVISIONAL, teams[1], teams[0], 3)
    addSeries(schedule, SeriesType.DIVISIONAL, teams[1], teams[2], 1)
    addSeries(schedule, SeriesType.DIVISIONAL, teams[0], teams[2], 1)
    SchedulerTest.captureOutput { schedule.homeAwayBalance() }
    assertEquals(2, teams[0].getHomeGamesAgainst(schedule, SeriesType.DIVISIONAL, teams[1]).size())
    assertEquals(1, teams[1].getHomeGamesAgainst(schedule, SeriesType.DIVISIONAL, teams[2]).size())
  }

  @Test(timeout = 60000L)
  void equalFirstAndLastStartPutsEveryGameAtThatTime() {
    Map result = SchedulerTest.run(SchedulerTest.settings(time: [first_start: '1300', last_start: '1300']))
    assertTrue(result.schedule.success)
    assertEquals([1305], SchedulerTest.leagueGames(result.schedule)*.time.unique())
  }
}
