/*
 * Pairs a team with one opponent and tracks the games and series still to play, sorting opponents
 * with more remaining games first.
 */
package com.garlalix.softworks.ootpscheduler.structure

import com.garlalix.softworks.ootpscheduler.elements.Series

class Opponent implements Comparable {
	Team us
	Team them
	int remainingGames
	List<Series> allSeries
	List<Series> remainingSeries
	
	// Orders opponents by remaining games, most first
	int compareTo(o) {
		// The operands are reversed: with 5 games left here and 3 there, 3 <=> 5 gives -1, so this
		// opponent sorts first.
		o.remainingGames <=> remainingGames
	}
	
	void printDebug() {
		println "$us vs. $them"
		println "$remainingGames games / ${remainingSeries.size()} series"
		println "$remainingSeries"
		println ""
	}
}
