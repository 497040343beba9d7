/*
 * A round-robin group for subleague and interleague pools. Unmatched, it rotates like any
 * RoundRobinGroup. Matched, its pool is two equal groups, two divisions of one subleague for
 * SUBLEAGUE or a division from each of two subleagues for INTERLEAGUE, and a team meets only the
 * other group: each group is a column, and each rotate turns the right column one place, so over a
 * group's size of rotations every team meets each team of the other group once.
 */
package com.garlalix.softworks.ootpscheduler.structure

import com.garlalix.softworks.ootpscheduler.elements.Game

class GroupedOpponentsRoundRobinGroup extends RoundRobinGroup {
    enum Type { SUBLEAGUE, INTERLEAGUE }

    private boolean matched

    GroupedOpponentsRoundRobinGroup(Type type, OpponentPool pool, BigDecimal categoryCycleTime, boolean matched) {
        super(pool, categoryCycleTime)
        this.matched = matched
        if (matched) {
            List<List<Team>> groups = pool.teams.groupBy { Team t -> type == Type.SUBLEAGUE ? t.division : t.division.subleague }.values().collect { new ArrayList(it) }
            groups.each { Collections.shuffle(it) }
            leftColumn = groups[0]
            rightColumn = groups[1]
            outsideTeam = null
        }
    }

    @Override
    List<Game> getMatchups() {
        // The column pairings come first; a matched group has no outside team to add a game for.
        return matched ? super.getMatchups().take(rightColumn.size()) : super.getMatchups()
    }

    @Override
    void rotate() {
        if (!matched) {
            super.rotate()
            return
        }
        rightHome = !rightHome
        rightColumn.add(rightColumn.remove(0))
    }
}
