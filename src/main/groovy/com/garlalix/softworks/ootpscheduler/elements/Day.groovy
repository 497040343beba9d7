/*
 * Models one day of a schedule: its number, weekday code, type, and the series, games and teams on
 * it. Weekday codes run from Monday 0 to Sunday 6, and the static helpers turn them into weekday
 * names, Sunday-first codes and one-letter labels.
 */
package com.garlalix.softworks.ootpscheduler.elements

import com.garlalix.softworks.ootpscheduler.structure.Team

class Day {
    public static final int MONDAY = 0
    public static final int TUESDAY = 1
    public static final int WEDNESDAY = 2
    public static final int THURSDAY = 3
    public static final int FRIDAY = 4
    public static final int SATURDAY = 5
    public static final int SUNDAY = 6

    /**
     * Case is ignored, so "friday" and "FRIDAY" both give 4; any other name gives -1, no weekday.
     */
    static int stringToDayCode(String day) {
        switch(day.toUpperCase()) {
            case "MONDAY": return MONDAY
            case "TUESDAY": return TUESDAY
            case "WEDNESDAY": return WEDNESDAY
            case "THURSDAY": return THURSDAY
            case "FRIDAY": return FRIDAY
            case "SATURDAY": return SATURDAY
            case "SUNDAY": return SUNDAY
        }
        return -1
    }

    // OOTP numbers the week from Sunday (1) to Saturday (7)
    static int dayCodeToOotpDayCode(int day) {
        // Moves the week to Sunday-first numbering, so Monday 0 becomes 2 and Sunday 6 becomes 1;
        // any code outside 0..6 gives -1.
        switch(day) {
            case MONDAY: return 2
            case TUESDAY: return 3
            case WEDNESDAY: return 4
            case THURSDAY: return 5
            case FRIDAY: return 6
            case SATURDAY: return 7
            case SUNDAY: return 1
            default: return -1
        }
    }

    int number
    /**
     * -1 means no weekday is set, and getDayLetter then returns a blank.
     */
    int dayCode = -1
    DayType type = DayType.NORMAL

    List<Series> seriesStartingToday = []
    List<Series> seriesOngoingToday = []
    List<Game> gamesToday = []
    List<Team> teamsPlayingToday = []

    /**
     * Thursday is "R" so it differs from Tuesday, while Saturday and Sunday share "S".
     */
    String getDayLetter() {
        switch(dayCode) {
            case MONDAY: return "M"
            case TUESDAY: return "T"
            case WEDNESDAY: return "W"
            case THURSDAY: return "R"
            case FRIDAY: return "F"
            case SATURDAY: return "S"
            case SUNDAY: return "S"
            default: return " "
        }
    }

    boolean isTeamPlayingToday(Team t) {
        return teamsPlayingToday.contains(t)
    }

    /**
     * Gives the first game where the team is home or away, or null when it has none.
     */
    Game getTeamGameToday(Team t) {
        for(Game g : gamesToday) {
            if(g.home == t || g.away == t) return g
        }
        return null
    }

    /**
     * number counts from 1, so day 1 has index 0.
     */
    int getIndex() {
        return number - 1
    }

    String toString() {
        return "D" + number
    }
}
