/*
 * A run of games between t1 and t2 spanning start to end day, holding its Game objects; toString
 * labels it by length and a type letter.
 */
package com.garlalix.softworks.ootpscheduler.elements

import com.garlalix.softworks.ootpscheduler.structure.Team

class Series {
    SeriesType type = SeriesType.UNSET
    Team t1
    Team t2 //if applicable
    int length
    int startDay
    int endDay
    List<Game> games = []

    @Override
    String toString() {
        // A type matching no case, such as null, falls to the plain label, so length 3 gives
        // 3-game series.
        switch (type) {
            case SeriesType.BREAK:
                return "Break"
            case SeriesType.INTERLEAGUE:
                return "${length}I series ${t1}v${t2}"
            case SeriesType.SUBLEAGUE:
                return "${length}S series ${t1}v${t2}"
            case SeriesType.DIVISIONAL:
                return "${length}D series ${t1}v${t2}"
            case SeriesType.UNSET:
                return "${length}U series ${t1}v${t2}"
        }
        return "${length}-game series"
    }
}
