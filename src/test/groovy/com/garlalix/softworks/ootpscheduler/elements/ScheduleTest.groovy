package com.garlalix.softworks.ootpscheduler.elements

import com.garlalix.softworks.ootpscheduler.Scheduler
import com.garlalix.softworks.ootpscheduler.SchedulerTest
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
    Day breakDay = calendar.schedule.find { it.type == DayType.BREAK && it.seriesOngoingToday && it.number < calendar.firstAllstarBreakDayIndex }
    Series series = breakDay.seriesOngoingToday[0]
    Game lastGame = series.games.max { it.day.number }
    Day lastGameDay = lastGame.day
    DayType lastGameDayType = lastGameDay.type

    calendar.moveBreaksToEndOfSeries()

    assertEquals(lastGameDayType, breakDay.type)
    assertEquals(DayType.BREAK, lastGameDay.type)
    assertSame(breakDay, lastGame.day)
  }
}
