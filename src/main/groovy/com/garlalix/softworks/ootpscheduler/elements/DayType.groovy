/*
 * What a calendar day holds: a plain or break day, the all-star game, or games of one series
 * category.
 */
package com.garlalix.softworks.ootpscheduler.elements

enum DayType {
    NORMAL, BREAK, ALLSTAR, DIVISIONAL, SUBLEAGUE, INTERLEAGUE
}
