/*
 * Tests the scheduler end to end on the shipped example settings, changing a few keys per test.
 * settings() reads league.json and applies section-to-key changes, run() calls loadSettings and
 * then schedule() as Main does, and captureOutput swaps System.out for a buffer so that printed
 * messages can be asserted on. assertEveryTeamPlaysItsGames checks each league team's per-type
 * game counts and that it plays at most once a day. The tests cover a successful run, aborts on
 * counts that don't fit, matched pools and their fallback, calendars without weekdays, interleague
 * turned off, the all-star day, the structure string and closeRound.
 */
package com.garlalix.softworks.ootpscheduler

import com.garlalix.softworks.ootpscheduler.elements.Day
import com.garlalix.softworks.ootpscheduler.elements.DayType
import com.garlalix.softworks.ootpscheduler.elements.Game
import com.garlalix.softworks.ootpscheduler.elements.Schedule
import com.garlalix.softworks.ootpscheduler.elements.SeriesType
import com.garlalix.softworks.ootpscheduler.structure.League
import groovy.json.JsonSlurper
import org.junit.Test

import static org.junit.Assert.*

class SchedulerTest {

  /** The shipped example, with each change given as section -> key -> value (null removes it). */
  static Map settings(Map changes = [:]) {
    // The file is parsed afresh on each call, so one test's changes never reach another.
    Map s = new JsonSlurper().parse(new File('league.json'))
    // The section must already exist in the file, since put and remove are called on it directly.
    changes.each { String section, Map keys ->
      keys.each { key, value -> value == null ? s[section].remove(key) : s[section].put(key, value) }
    }
    return s
  }

  /** Runs the pipeline as Main does; returns the scheduler, its schedule and what it printed. */
  static Map run(Map settings) {
    Scheduler scheduler = new Scheduler()
    // Declared outside the closure so that the closure can assign it.
    Schedule schedule = null
    // Both loading and scheduling run inside the capture, so messages from either one land in
    // output.
    String output = captureOutput {
      scheduler.loadSettings(settings)
      schedule = scheduler.schedule()
    }
    return [scheduler: scheduler, schedule: schedule, output: output]
  }

  static String captureOutput(Closure action) {
    PrintStream original = System.out
    ByteArrayOutputStream buffer = new ByteArrayOutputStream()
    // Autoflush sends each println straight to the buffer, and UTF-8 matches the decoding in the
    // return line.
    System.setOut(new PrintStream(buffer, true, 'UTF-8'))
    try {
      action()
    } finally {
      // Restoring in finally keeps later tests printing to the real stream even when the action
      // throws.
      System.setOut(original)
    }
    return buffer.toString('UTF-8')
  }

  static List<Game> leagueGames(Schedule schedule) {
    // The all-star game is played by League.allstarTeams, which belong to no division, so it is
    // kept out of the per-team counts.
    return schedule.allGames.findAll { it.type != SeriesType.ALLSTAR }
  }

  /** Every team plays the configured games of each type and never twice on one day. */
  static void assertEveryTeamPlaysItsGames(Scheduler scheduler, Schedule schedule, Map counts) {
    List<Game> games = leagueGames(schedule)
    // league.teams is read through the divisions, so the all-star sides are not checked here.
    scheduler.league.teams.each { team ->
      List<Game> own = games.findAll { it.home == team || it.away == team }
      counts.each { SeriesType type, int expected ->
        assertEquals("${team} ${type}", expected, own.count { it.type == type })
      }
      // As many distinct days as games means no day holds two of this team's games; in the
      // example, 98 games fall on 98 days.
      assertEquals("${team} plays once a day", own.size(), own*.day.unique().size())
    }
  }

  @Test
  void mainPrintsTheDayListAndTheGrid() {
    String output = captureOutput { Main.main(['league.json'] as String[]) }
    assertTrue(output.contains('Schedule successfully generated.'))
    assertTrue(output.contains('Day 1\n\t'))
    assertTrue(output.contains('\n        1   2   3   4   5   6   7   8   9  10  11  12  13  14  15  16  17  18  19  20 \n'))
    assertTrue((output =~ /\n +[MTWRFS][0-9]+[DSI]  *[0-9]+[HA] /).find())
  }

  @Test
  void exampleLeagueGivesEveryTeamItsGamesOffTheOffDay() {
    Map result = run(settings())
    Schedule schedule = result.schedule
    assertTrue(schedule.success)
    assertEveryTeamPlaysItsGames(result.scheduler, schedule,
        [(SeriesType.DIVISIONAL): 48, (SeriesType.SUBLEAGUE): 30, (SeriesType.INTERLEAGUE): 20])
    assertFalse(leagueGames(schedule).any { it.day.dayCode == Day.MONDAY })
    assertTrue(leagueGames(schedule).every { it.time >= 1300 && it.time <= 1905 })
  }

  @Test
  void seriesCountsThatDoNotFitTheRoundRobinAbort() {
    // 45 games give 15 series, an odd count for the 5-team divisional pools.
    Map result = run(settings(schedule: [divisional_games: '45']))
    assertFalse(result.schedule.success)
    assertTrue(result.output.contains('Unable to fit divisional games.'))
    assertTrue(result.output.contains('Aborting...'))
    // After the abort, the schedule holds no days at all.
    assertTrue(result.schedule.schedule.isEmpty())

    // Two 5-team subleague pools need 10 × 1.25 - 10 = 2.5 byes, which is not whole.
    result = run(settings('subleague-series': [pool_count: '2']))
    assertFalse(result.schedule.success)
    assertTrue(result.output.contains('Subleague games must be organized into a multiple of 4 series.'))
  }

  @Test
  void matchedPoolsMeetOnlyTheOtherDivisionOrSubleague() {
    // Finding no 'Falling back' message shows that the example's divisions paired up under both
    // flags.
    Map result = run(settings(schedule: [match_divisions: 'true', match_subleagues: 'true']))
    assertTrue(result.schedule.success)
    assertFalse(result.output.contains('Falling back'))
    List<Game> games = leagueGames(result.schedule)
    games.findAll { it.type == SeriesType.SUBLEAGUE }.each {
      // A matched subleague game joins two divisions of one subleague, and a matched interleague
      // game joins two subleagues.
      assertTrue(it.home.division != it.away.division && it.home.division.subleague == it.away.division.subleague)
    }
    games.findAll { it.type == SeriesType.INTERLEAGUE }.each {
      assertTrue(it.home.division.subleague != it.away.division.subleague)
    }
    assertEveryTeamPlaysItsGames(result.scheduler, result.schedule,
        [(SeriesType.DIVISIONAL): 48, (SeriesType.SUBLEAGUE): 30, (SeriesType.INTERLEAGUE): 20])
  }

  @Test
  void divisionSizesThatDoNotPairFallBackToRandomPools() {
    // Each subleague here has three divisions, an odd count, so its divisions can't be paired.
    Map result = run(settings(general: [structure: 'SL1D1T5D2T5D3T4SL2D4T5D5T5D6T4'], schedule: [match_divisions: 'true']))
    assertTrue(result.output.contains('Unable to match subleague pools. Falling back to random subleague pools.'))
    League league = result.scheduler.league
    assertEquals(2, league.subleaguePools.size())
    // Lists of sets are compared, so the fallback pools must also come out in subleague order, one
    // pool per subleague.
    assertEquals(league.subleagues*.teams*.toSet(), league.subleaguePools*.teams*.toSet())

    // Both 4-team divisions of the first subleague can't pair with the one of the second.
    result = run(settings(general: [structure: 'SL1D1T4D2T4SL2D3T4'], 'interleague-series': [pool_count: '1'],
        schedule: [match_subleagues: 'true']))
    assertTrue(result.output.contains('Unable to match interleague pools. Falling back to random interleague pools.'))
    assertEveryTeamPlaysItsGames(result.scheduler, result.schedule,
        [(SeriesType.DIVISIONAL): 48, (SeriesType.SUBLEAGUE): 30, (SeriesType.INTERLEAGUE): 20])

    // The check pairs D1-D2 and D3-D4, but a shuffled pairing D1-D4 leaves D2 and D3 unpaired.
    10.times {
      result = run(settings(general: [structure: 'SL1D1T4SL2D2T4D3T4SL3D4T4'], schedule: [match_subleagues: 'true']))
      assertEveryTeamPlaysItsGames(result.scheduler, result.schedule,
          [(SeriesType.DIVISIONAL): 48, (SeriesType.SUBLEAGUE): 30, (SeriesType.INTERLEAGUE): 20])
    }
  }

  @Test
  void calendarWithoutWeekdaysStillFills() {
    // No start day, or one that names no weekday.
    [null, 'thu'].each { String startDay ->
      Map result = run(settings(break: [start_day_of_week: startDay, off_days_of_week: null]))
      assertTrue(result.schedule.success)
      // A dayCode of -1 on every day shows that no weekday was assigned.
      assertTrue(result.schedule.schedule.every { it.dayCode == -1 })
      assertEveryTeamPlaysItsGames(result.scheduler, result.schedule,
          [(SeriesType.DIVISIONAL): 48, (SeriesType.SUBLEAGUE): 30, (SeriesType.INTERLEAGUE): 20])
    }
  }

  @Test
  void interleagueOffPlansNoInterleagueGames() {
    Map result = run(settings(general: [interleague: 'false']))
    assertTrue(result.schedule.success)
    // Up to the last game day, only the 10 spread break days go without games.
    Schedule schedule = result.schedule
    assertEquals(10, schedule.schedule.count { it.type == DayType.NORMAL && !it.gamesToday && it.number <= schedule.lastDay })
    assertEveryTeamPlaysItsGames(result.scheduler, schedule,
        [(SeriesType.DIVISIONAL): 48, (SeriesType.SUBLEAGUE): 30, (SeriesType.INTERLEAGUE): 0])
  }

  @Test
  void allStarGameFollowsItsWeekdayOrIsLeftOut() {
    Schedule schedule = run(settings(break: [all_star_day_of_week: 'wednesday'])).schedule
    List<Day> allstarDays = schedule.schedule.findAll { it.type == DayType.ALLSTAR }
    assertEquals(1, allstarDays.size())
    assertEquals(Day.WEDNESDAY, allstarDays[0].dayCode)
    assertEquals([SeriesType.ALLSTAR], allstarDays[0].gamesToday*.type)

    // A negative percentage drops the all-star day, and the schedule still succeeds without it.
    schedule = run(settings(break: [all_star_percentage: '-1'])).schedule
    assertTrue(schedule.success)
    assertFalse(schedule.schedule.any { it.type == DayType.ALLSTAR })
  }

  @Test
  void structureStringNumbersSubleaguesDivisionsAndTeamsInOrder() {
    // Underscores separate the parts; T gives a division's team count, and team ids run on across
    // divisions, 1-3, 4-5, then 6-9.
    League league = new Scheduler().generateLeagueStructure('SL1_D1T3_D2T2_SL2_D3T4')
    assertEquals([1, 2], league.subleagues*.id)
    assertEquals([1, 2, 3], league.divisions*.id)
    assertEquals([[1, 2, 3], [4, 5], [6, 7, 8, 9]], league.divisions*.teams*.id)
    // D1's only division in another subleague is D3.
    assertEquals([3], league.getInterleagueDivisionsFor(league.divisions[0])*.id)
  }

  @Test
  void closeRoundRemovesTheDustOfCycleTimes() {
    // Groovy integer division gives a BigDecimal of 1.1666666667, so multiplying by 6 gives
    // 7.0000000002, which is not whole until closeRound cuts it to 7.
    BigDecimal sevenSixths = 7 / 6
    assertFalse(MathUtil.isWholeNumber(sevenSixths * 6))
    assertEquals('7', MathUtil.closeRound(sevenSixths * 6).toString())
    assertTrue(MathUtil.isWholeNumber(MathUtil.closeRound(sevenSixths * 6)))
    // 2.5 keeps its half after rounding, the same value the byte check meets for two subleague
    // pools.
    assertFalse(MathUtil.isWholeNumber(MathUtil.closeRound(2.5)))
  }
}
