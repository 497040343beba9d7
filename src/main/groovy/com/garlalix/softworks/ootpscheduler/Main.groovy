/*
 * Starts the scheduler: reads the JSON settings file named by the first argument, builds the
 * schedule and prints it as a day list and as a team grid. Exits with status 1 when the schedule
 * could not be built; Scheduler has printed why.
 */
package com.garlalix.softworks.ootpscheduler

import com.garlalix.softworks.ootpscheduler.elements.Schedule
import groovy.json.JsonSlurper

class Main {
  static void main(String[] args) {
    Scheduler scheduler = new Scheduler()
    scheduler.loadSettings(new JsonSlurper().parse(new File(args[0])))
    Schedule schedule = scheduler.schedule()
    if (!schedule.success)
      System.exit(1)

    schedule.printScheduleByDay()
    schedule.printScheduleGrid()
  }
}
