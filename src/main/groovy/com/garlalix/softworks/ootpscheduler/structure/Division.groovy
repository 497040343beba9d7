/*
 * A division of a subleague; it joins the subleague it is built with.
 */
package com.garlalix.softworks.ootpscheduler.structure

class Division {
    int id
    Subleague subleague
    List<Team> teams = []

    Division(Subleague subleague) {
        this.subleague = subleague
        subleague.divisions.add(this)
    }
}
