/*
 * Builds a season schedule for a league of subleagues, divisions and teams from a settings map.
 * loadSettings parses the settings, including a compact structure string that
 * generateLeagueStructure turns into a League. schedule() then runs the steps in a fixed order: it
 * caps series lengths by the longest run of playable weekdays, splits teams into divisional,
 * subleague and interleague opponent pools, and checks that the series counts fit pools with odd
 * team counts. It then lays out a calendar of typed days and series, and fills that calendar with
 * matchups by rotating one round-robin group per pool. The steps pass their results through the
 * Scheduler's fields, so loadSettings must run before schedule().
 */
package com.garlalix.softworks.ootpscheduler

import com.garlalix.softworks.ootpscheduler.elements.Day
import com.garlalix.softworks.ootpscheduler.elements.DayType
import com.garlalix.softworks.ootpscheduler.elements.Game
import com.garlalix.softworks.ootpscheduler.elements.Schedule
import com.garlalix.softworks.ootpscheduler.elements.Series
import com.garlalix.softworks.ootpscheduler.elements.SeriesType
import com.garlalix.softworks.ootpscheduler.structure.Division
import com.garlalix.softworks.ootpscheduler.structure.GroupedOpponentsRoundRobinGroup
import com.garlalix.softworks.ootpscheduler.structure.League
import com.garlalix.softworks.ootpscheduler.structure.OpponentPool
import com.garlalix.softworks.ootpscheduler.structure.RoundRobinGroup
import com.garlalix.softworks.ootpscheduler.structure.Subleague
import com.garlalix.softworks.ootpscheduler.structure.Team

import java.math.BigDecimal

/**
 * Holds every setting and intermediate result of one scheduling run; most fields start with
 * defaults that loadSettings or schedule() overwrite.
 */
public class Scheduler {
  public boolean DEBUG = false
  public boolean autoRetry = false

  int totalGames = 0
  /**
   * Static, so the writes in loadSettings and the capping in schedule() change this list for every
   * Scheduler instance; entries are addressed with the INDEX_ constants below.
   */
  static List<Integer> preferredSeriesLengths = [3, 3, 3]
  /**
   * 1000 means no limit; schedule() lowers it to the longest run of consecutive non-off weekdays
   * when a start day and off days are configured.
   */
  int longestPossibleSeries = 1000
  /**
   * -1 means the calendar is not aligned to weekdays; getDesiredScheduleLength and schedule() only
   * consider off days when this is set.
   */
  int startDayOfWeek = -1
  List<Integer> offDaysOfWeek = []

  /**
   * The weekday codes that are not off days; Schedule.moveBreaksToEndOfSeries reads them.
   */
  List<Integer> getNonOffDaysOfWeek() {
    return (Day.MONDAY..Day.SUNDAY) - offDaysOfWeek
  }
  /**
   * Static, so loadSettings' assignment through this is shared by all instances; it is the number
   * of single break days spread over the calendar.
   */
  public static int breakDays = 15
  public int allstarBreakDays = 3
  public int allstarPercentage = 50  //What percentage of the way into the season should the All Star Break start?
  public int allstarDayOfWeek = -1
  
  private boolean matchSubleaguePools = false
  private boolean matchInterleaguePools = false
  public static boolean fineScheduleAdjustment = false
  
  int gamesAgainstDivision = 50
  int divisionalPoolCount = 1
  int gamesAgainstSubleague = 30
  int subleaguePoolCount = 2
  int gamesAgainstInterleague = 20
  int interleaguePoolCount = 2
  /**
   * Built from the defaults when the object is constructed, so loadSettings must update each entry
   * alongside the matching gamesAgainst field.
   */
  List<Integer> requiredGames = [gamesAgainstDivision, gamesAgainstSubleague, gamesAgainstInterleague]
  /**
   * These initializers use the default values only; doScheduleSizeChecks recomputes all of them
   * after settings load and lengths are capped. Groovy's int division yields a BigDecimal that is
   * truncated on assignment, e.g. 50 / 3 gives 16 series with a leftover of 2.
   */
  int divisionalSeries = (gamesAgainstDivision / preferredSeriesLengths[INDEX_DIVISIONAL])
  int subleagueSeries = (gamesAgainstSubleague / preferredSeriesLengths[INDEX_SUBLEAGUE])
  int interleagueSeries = (gamesAgainstInterleague / preferredSeriesLengths[INDEX_INTERLEAGUE])
  int divisionalLeftover = gamesAgainstDivision % preferredSeriesLengths[INDEX_DIVISIONAL]
  /**
   * A leftover of exactly 1 can be spread as one extra game on an existing series, but only if a
   * series one game longer still fits the longest possible run; with 50 games in series of 3 the
   * leftover is 2, so this is false and the 2 games become one short series.
   */
  boolean spreadDivisionalLeftover = preferredSeriesLengths[INDEX_DIVISIONAL] <= (longestPossibleSeries - 1) && divisionalLeftover < 2
  int subleagueLeftover = gamesAgainstSubleague % preferredSeriesLengths[INDEX_SUBLEAGUE]
  boolean spreadSubleagueLeftover = preferredSeriesLengths[INDEX_SUBLEAGUE] <= (longestPossibleSeries - 1) && subleagueLeftover < 2
  int interleagueLeftover = gamesAgainstInterleague % preferredSeriesLengths[INDEX_INTERLEAGUE]
  boolean spreadInterleagueLeftover = preferredSeriesLengths[INDEX_INTERLEAGUE] <= (longestPossibleSeries - 1)  && interleagueLeftover < 2

  /**
   * Each cycle time is at least 1; for a pool with an odd team count it becomes n/(n-1), e.g. 1.25
   * for 5 teams, and the byes are the extra series that this ratio requires.
   */
  BigDecimal interleagueCycleTime = 1
  BigDecimal subleagueCycleTime = 1
  BigDecimal divisionalCycleTime = 1
  BigDecimal divisionalByes = 0
  BigDecimal subleagueByes = 0
  BigDecimal interleagueByes = 0
  
  /**
   * Bye counts multiplied by the category's series length; they lengthen the calendar and add to
   * the games placed per category.
   */
  int divisionalByeDays = 0
  int subleagueByeDays = 0
  int interleagueByeDays = 0

  /**
   * Positions in preferredSeriesLengths and requiredGames; the same order is assumed throughout.
   */
  public static final int INDEX_DIVISIONAL = 0
  public static final int INDEX_SUBLEAGUE  = 1
  public static final int INDEX_INTERLEAGUE = 2

  /**
   * Only its size is read, as the number of categories in schedule().
   */
  List<Integer> priorities = [INDEX_DIVISIONAL, INDEX_SUBLEAGUE, INDEX_INTERLEAGUE]

  int firstStartTime = 1100
  int lastStartTime = 2100
  int startOffset = 5
  int simultaneousGames = 2

  boolean interleaguePlay = true
  boolean balancedSchedule = false
  
  League league
  
  /**
   * Reset and recomputed in schedule() from the capped preferred lengths.
   */
  int largestPreferredSeriesLength = 0
  int shortestPreferredSeriesLength = 1000
  
  /**
   * Expects the sections 'general', 'divisional-series', 'subleague-series', 'interleague-series',
   * 'break', 'schedule' and 'time'; numeric values arrive as strings, and Integer.parseInt throws
   * NumberFormatException on a missing or non-numeric value.
   */
  void loadSettings(Map settings) {
    this.autoRetry = false
    
    Map generalSettings = settings['general']
    // Only the exact lowercase string "true" turns these options on; anything else, including a
    // missing key, leaves them off.
    this.interleaguePlay = "true".equals(generalSettings['interleague'])
    this.balancedSchedule = "true".equals(generalSettings['balanced'])

    // The league must exist before pools are generated; its structure string format is described
    // on generateLeagueStructure.
    this.league = this.generateLeagueStructure(generalSettings['structure'])
        
    Map seriesSettings = settings['divisional-series']
    // This writes into the static list, so the value persists across instances.
    this.preferredSeriesLengths[Scheduler.INDEX_DIVISIONAL] = Integer.parseInt(seriesSettings['preferred_length'])
    this.divisionalPoolCount = Integer.parseInt(seriesSettings['pool_count'])

    seriesSettings = settings['subleague-series']
    this.preferredSeriesLengths[Scheduler.INDEX_SUBLEAGUE] = Integer.parseInt(seriesSettings['preferred_length'])
    this.subleaguePoolCount = Integer.parseInt(seriesSettings['pool_count'])

    seriesSettings = settings['interleague-series']
    this.preferredSeriesLengths[Scheduler.INDEX_INTERLEAGUE] = Integer.parseInt(seriesSettings['preferred_length'])
    this.interleaguePoolCount = Integer.parseInt(seriesSettings['pool_count'])
    
    Map breakSettings = settings['break']
    this.breakDays = Integer.parseInt(breakSettings['break_days'])
        
    this.allstarPercentage = Integer.parseInt(breakSettings['all_star_percentage'])
    this.allstarBreakDays = Integer.parseInt(breakSettings['all_star_length'])
    
    // Optional; when absent allstarDayOfWeek stays -1.
    if (breakSettings.containsKey('all_star_day_of_week'))
      this.allstarDayOfWeek = Day.stringToDayCode(breakSettings['all_star_day_of_week'])
    
    // Off days are only read when a start day is given, because they have no meaning without
    // weekday alignment.
    if (breakSettings.containsKey('start_day_of_week')) {
      this.startDayOfWeek = Day.stringToDayCode(breakSettings['start_day_of_week'])

      if (breakSettings.containsKey('off_days_of_week')) {
        // Groovy's += on a list builds a new list each time, so offDaysOfWeek is replaced rather
        // than mutated in place.
        breakSettings['off_days_of_week'].each { String day ->
          this.offDaysOfWeek += Day.stringToDayCode(day)
        }
      }
    }

    Map scheduleSettings = settings['schedule']
    this.gamesAgainstDivision = Integer.parseInt(scheduleSettings['divisional_games'])
    // requiredGames mirrors the gamesAgainst fields and is used in the failure messages of
    // doScheduleSizeChecks.
    this.requiredGames[Scheduler.INDEX_DIVISIONAL] = this.gamesAgainstDivision
    
    this.gamesAgainstSubleague = Integer.parseInt(scheduleSettings['subleague_games'])
    this.requiredGames[Scheduler.INDEX_SUBLEAGUE] = this.gamesAgainstSubleague
    
    this.gamesAgainstInterleague = Integer.parseInt(scheduleSettings['interleague_games'])
    // With interleague play off no interleague pools are made, so none of these games are planned.
    if (!this.interleaguePlay)
      this.gamesAgainstInterleague = 0
    this.requiredGames[Scheduler.INDEX_INTERLEAGUE] = this.gamesAgainstInterleague
    
    // match_divisions drives subleague pool matching and match_subleagues drives interleague
    // matching; Boolean.parseBoolean returns false for a missing key.
    this.matchSubleaguePools = Boolean.parseBoolean(scheduleSettings['match_divisions'])
    this.matchInterleaguePools = Boolean.parseBoolean(scheduleSettings['match_subleagues'])
    
    // Used by getDesiredScheduleLength as the base number of playing days.
    this.totalGames = this.gamesAgainstDivision + this.gamesAgainstSubleague + this.gamesAgainstInterleague
    
    Map timeSettings = settings['time']
    this.firstStartTime = Integer.parseInt(timeSettings['first_start'])
    this.lastStartTime = Integer.parseInt(timeSettings['last_start'])
    this.startOffset = Integer.parseInt(timeSettings['start_offset'])
    this.simultaneousGames = Integer.parseInt(timeSettings['simultaneous_games'])
  }
  
  /**
   * Parses strings shaped like SL1D1T5D2T5SL2D3T5: the text after each SL is a subleague, the text
   * after each D a division, and the digits after T that division's team count. The numbers after
   * SL and D are discarded; ids are assigned sequentially across the whole league, starting at 1.
   * No explicit add is made here, so objects are linked only through the parent passed to each
   * constructor.
   */
  League generateLeagueStructure(String leagueStructure) {
    leagueStructure = leagueStructure.replace('_', '')
    
    int subleagueId = 1, divisionId = 1, teamId = 1
    League l = new League()
    l.id = 1
    
    String[] slStrings = leagueStructure.split('SL')
    for (String slString: slStrings) {
      // Splitting on 'SL' yields an empty first segment for a string that starts with SL; blank
      // segments are skipped.
      if (slString.trim() == '')
        continue
      
      Subleague sl = new Subleague(l)
      sl.id = subleagueId
      subleagueId++
      
      slString = slString.minus(~/\A[0-9]*/)
      
      // The leading digits (the subleague number) were just stripped, so "1D1T5D2T5" became
      // "D1T5D2T5" and splits into "", "1T5" and "2T5".
      String[] divStrings = slString.split('D')
      for (String divString: divStrings) {
        if (divString.trim() == '')
          continue
        
        Division div = new Division(sl)
        div.id = divisionId
        divisionId++
        
        int teamCount = Integer.parseInt(divString.minus(~/\A[0-9]*/).minus(~/[T]/))
        // The count comes from stripping the division number and the T, e.g. "1T5" becomes "5"; a
        // non-numeric remainder throws NumberFormatException.
        for(int teamIndex = 0; teamIndex < teamCount; teamIndex++) {
          Team t = new Team(div)
          t.id = teamId
          teamId++
        }
      }
      
    }
    return l
  }
  
  /**
   * Turns off a matching option when the league's shape cannot support it, so that
   * generateOpponentPools falls back to random pools; it must run before any pool generation.
   */
  private void doPoolSizeChecks() {
    if (matchSubleaguePools) {
      // Matched subleague pools pair divisions of equal size, so each size must occur an even
      // number of times within every subleague; sizes 5, 5 and 4 leave the 4 unpaired and disable
      // matching for all subleagues.
      league.subleagues.each { Subleague sl ->
        Map divisionSizeCounts = [:].withDefault {0}
        sl.divisions.each { Division d ->
          def size = d.teams.size()
          divisionSizeCounts[size] += 1
        }
        
        divisionSizeCounts.each { size, teamCount ->
          if (teamCount % 2 != 0) {
            // The flag is tested before it is cleared, so the message prints once even if several
            // sizes are odd.
            if (matchSubleaguePools) println "Unable to match subleague pools. Falling back to random subleague pools."
            matchSubleaguePools = false
          }
        }
      }
    }
    
    // Tries to pair each division with an equal-sized interleague division not yet matched, as
    // generateMatchedInterleaguePools does; matching is disabled when a division finds none.
    if (matchInterleaguePools) {
      List divisionsToMatch = new ArrayList(league.getDivisions())
      List matchedDivisions = []
      Collections.shuffle(divisionsToMatch)
      
      for (Division d : league.getDivisions()) {
        if (!matchInterleaguePools)
          // This return is in a plain for loop, so it leaves the whole method once matching has
          // been given up.
          return
        
        // A division already taken as someone's opponent is not paired again.
        if (matchedDivisions.contains(d)) 
          continue
          
        List validInterleagueDivisions = league.getInterleagueDivisionsFor(d) - matchedDivisions
        for (Division opponent : validInterleagueDivisions) {
          if (divisionsToMatch.size() == 0) {
            println "Unable to match interleague pools. Falling back to random interleague pools."
            matchInterleaguePools = false
            break
          }
        
          // The first equal-sized candidate in the order returned by getInterleagueDivisionsFor is
          // taken.
          if (opponent.teams.size() == d.teams.size()) {
            matchedDivisions += d
            matchedDivisions += opponent
            
            divisionsToMatch -= opponent
            divisionsToMatch -= d
            break
          }
        }

        if (matchInterleaguePools && !matchedDivisions.contains(d)) {
          println "Unable to match interleague pools. Falling back to random interleague pools."
          matchInterleaguePools = false
        }
      }
    }
  }

  
  /**
   * Fills league.divisionalPools, then the subleague and interleague pool lists, using random team
   * selection unless doPoolSizeChecks left a matching option on.
   */
  void generateOpponentPools() {
    this.doPoolSizeChecks()
    Random r = new Random()
    
    //Generate divisional pools
    league.getDivisions().each { Division d ->
      List divisionalTeams = new ArrayList(d.getTeams())
      
      // Splits the division as evenly as possible: 5 teams in 2 pools gives 2 per pool plus 1
      // leftover, so the first pool gets 3 and the second 2.
      int teamsPerPool = (int) (divisionalTeams.size() / divisionalPoolCount)
      int leftoverTeams = divisionalTeams.size() % divisionalPoolCount
      
      for(int i = 0; i < divisionalPoolCount; i++) {
        List poolTeams = []
        
        for (int j = 0; j < teamsPerPool; j++) {
          // Teams are drawn at random without replacement from the copy, so the division's own
          // list is untouched.
          int index = r.nextInt(divisionalTeams.size())
          poolTeams += divisionalTeams[index]
          divisionalTeams -= divisionalTeams[index]
        }
        
        // Leftover teams go one each to the earliest pools.
        if (leftoverTeams > 0) {
          leftoverTeams--
          int index = r.nextInt(divisionalTeams.size())
          poolTeams += divisionalTeams[index]
          divisionalTeams -= divisionalTeams[index]
        }
        
        OpponentPool divisionalPool = new OpponentPool()
        divisionalPool.type = SeriesType.DIVISIONAL
        divisionalPool.teams = poolTeams
        // Appends to the league's list rather than replacing it.
        league.divisionalPools += divisionalPool
      }
    }
    
    league.divisionalPools.each { pool ->
      println "Divisional pool: ${pool.teams}"
    }

    //Generate subleague pools
    if (!this.matchSubleaguePools)
      // The subleague methods run only after the divisional pools are built, though they read
      // divisions directly rather than those pools.
      this.generateRandomSubleaguePools()
    else
      this.generateMatchedSubleaguePools()
    
    //Generate interleague pools, if required
    if (this.interleaguePlay && this.gamesAgainstInterleague != 0)
      if (!matchInterleaguePools)
        this.generateRandomInterleaguePools()
      else
        this.generateMatchedInterleaguePools()
  }
  
  /**
   * For each subleague, creates subleaguePoolCount pools and has every division contribute an
   * equal random share of its teams to each pool, then gives that division's remaining teams one
   * at a time to whichever pool is currently smallest.
   */
  private void generateRandomSubleaguePools() {
    league.getSubleagues().each { Subleague sl ->
      if (requiredGames[INDEX_SUBLEAGUE] == 0)
        // Returning from the closure skips this subleague, so no subleague pools are made when no
        // subleague games are required.
        return
      
      List subleaguePools = []
      for (int i = 0; i < subleaguePoolCount; i++) {
        OpponentPool p = new OpponentPool()
        p.type = SeriesType.SUBLEAGUE
        subleaguePools += p
      }
      
      sl.divisions.each { Division d ->
        List teamsContributed = []
        int teamsToContribute = (int) (d.getTeams().size() / subleaguePoolCount)
        int extraTeams = d.getTeams().size() % subleaguePoolCount
        int extraTeamsAssigned = 0
        // Reassigned before each use below.
        List uncontributedTeams = d.getTeams() - teamsContributed

        subleaguePools.each { OpponentPool pool ->

          uncontributedTeams = d.getTeams() - teamsContributed
          // Groovy's list minus returns a new list, so shuffling it does not reorder the
          // division's teams.
          Collections.shuffle(uncontributedTeams)
          int topIndex = teamsToContribute - 1
          // When the division has fewer teams than there are pools, the share is 0; without this
          // guard the range 0..-1 would select the whole list in Groovy.
          if (topIndex < 0)
            return
          
          List contributions = uncontributedTeams[0..topIndex]
          pool.teams.addAll(contributions)
          teamsContributed.addAll(contributions)
        }
        
        // Example: a 5-team division with 2 pools gives 2 teams to each pool, then its 1 extra
        // team goes to the smaller pool.
        for ( ; extraTeamsAssigned < extraTeams; extraTeamsAssigned++) {
          OpponentPool smallestPool = null
          int smallestSize = 1000
          // Strict < means ties go to the earliest pool in the list.
          subleaguePools.each { OpponentPool pool ->
            if (smallestPool == null) {
              smallestSize = pool.teams.size()
              smallestPool = pool
            }
            
            if (pool.teams.size() < smallestSize) {
              smallestSize = pool.teams.size()
              smallestPool = pool
            }
          }
          
          uncontributedTeams = d.getTeams() - teamsContributed
          // The extras are taken in the division's order, since this list is not shuffled.
          smallestPool.teams += uncontributedTeams[0]
          teamsContributed += uncontributedTeams[0]
         
        }
      
      }
      
      subleaguePools.each { OpponentPool pool ->
        println "Subleague pool: ${pool.teams}"
      }
      
      // Pools from every subleague accumulate in one league-wide list.
      league.subleaguePools.addAll(subleaguePools)
    }
  }
  
  /**
   * Groups each subleague's divisions by team count, shuffles each group and pairs the divisions
   * two at a time, with each pair's combined teams forming one pool; subleaguePoolCount is not
   * used on this path.
   */
  private void generateMatchedSubleaguePools() {
    List subleaguePools = []
    league.subleagues.each { Subleague sl ->
      Map divisionsBySize = [:].withDefault { [] }
      sl.divisions.each { Division d ->
        def size = d.teams.size()
        divisionsBySize[size] += d
      }
      
      divisionsBySize.each { size, divisions ->
        if (divisions.size() % 2 != 0)
          // A size with an odd number of divisions is skipped; doPoolSizeChecks disables matching
          // before this method can be reached in that case.
          return
        
        Collections.shuffle(divisions)
        for(int i = 0; i < divisions.size(); i += 2) {
          OpponentPool p = new OpponentPool()
          p.type = SeriesType.SUBLEAGUE
          
          p.teams.addAll(divisions[i].teams)
          p.teams.addAll(divisions[i + 1].teams)
          subleaguePools += p
        }
      }
      
    }
    
    subleaguePools.each { OpponentPool pool ->
      println "Subleague pool: ${pool.teams}"
    }

    // Replaces the league's subleague pool list with the pools from all subleagues.
    league.subleaguePools = subleaguePools
  }
  
  /**
   * Builds interleaguePoolCount pools that each draw teams from every subleague. Example: two
   * 15-team subleagues and 2 pools give sizes 8 and 7 after the first subleague (the tie sends its
   * extra team to the first pool), then 15 and 15 after the second.
   */
  private void generateRandomInterleaguePools() {
    List interleaguePools = []
    for (int i = 0; i < interleaguePoolCount; i++) {
      OpponentPool p = new OpponentPool()
      p.type = SeriesType.INTERLEAGUE
      interleaguePools += p
    }
    
    league.subleagues.each { Subleague sl ->
      List teamsContributed = []
      int teamsToContribute = (int) (sl.getTeams().size() / interleaguePoolCount)
      int extraTeams = sl.getTeams().size() % interleaguePoolCount
      int extraTeamsAssigned = 0
      List uncontributedTeams = sl.getTeams() - teamsContributed

      interleaguePools.each { OpponentPool pool ->

        uncontributedTeams = sl.getTeams() - teamsContributed
        Collections.shuffle(uncontributedTeams)
        int topIndex = teamsToContribute - 1
        // As for subleague pools, a share of 0 must not become the range 0..-1, the whole list.
        if (topIndex < 0)
          return
        
        // The range takes the first teamsToContribute shuffled teams.
        List contributions = uncontributedTeams[0..topIndex]
        pool.teams.addAll(contributions)
        teamsContributed.addAll(contributions)
      }
      
      for ( ; extraTeamsAssigned < extraTeams; extraTeamsAssigned++) {
        OpponentPool smallestPool = null
        int smallestSize = 1000
        interleaguePools.each { OpponentPool pool ->
          if (smallestPool == null) {
            smallestSize = pool.teams.size()
            smallestPool = pool
          }
          
          if (pool.teams.size() < smallestSize) {
            smallestSize = pool.teams.size()
            smallestPool = pool
          }
        }
        
        uncontributedTeams = sl.getTeams() - teamsContributed
        smallestPool.teams += uncontributedTeams[0]
        teamsContributed += uncontributedTeams[0]
       
      }
          
    }    
    
    interleaguePools.each { OpponentPool pool ->
      println "Interleague pool: ${pool.teams}"
    }

    // Replaces the league's interleague pool list.
    league.interleaguePools = interleaguePools
  }
  
  /**
   * Pairs each unmatched division with a random equal-sized division from
   * getInterleagueDivisionsFor that is not yet matched, and makes one pool of both divisions'
   * teams; if a division is left with no such partner, random pools are made instead.
   */
  private void generateMatchedInterleaguePools() {
    List divisionsToMatch = new ArrayList(league.getDivisions())
    List matchedDivisions = []
    List interleaguePools = []

    for (Division d : league.getDivisions()) {
      // Guards the loop on the matching flag, which doPoolSizeChecks may have cleared.
      if (!matchInterleaguePools)
        break
        
      if (matchedDivisions.contains(d)) 
        continue
        
      // The minus builds a new list, so the shuffle changes only this candidate order.
      List validInterleagueDivisions = league.getInterleagueDivisionsFor(d) - matchedDivisions
      Collections.shuffle(validInterleagueDivisions)
      for (Division opponent : validInterleagueDivisions) {
        if (divisionsToMatch.size() == 0)
          break
        
        if (opponent.teams.size() == d.teams.size()) {
          divisionsToMatch -= opponent
          divisionsToMatch -= d
          
          matchedDivisions += opponent
          matchedDivisions += d
          
          OpponentPool p = new OpponentPool()
          p.type = SeriesType.INTERLEAGUE
          
          p.teams.addAll(d.teams)
          p.teams.addAll(opponent.teams)
          interleaguePools += p
          break
        }
      }
    }

    // The shuffled pairing can leave a division without a partner even where the check's pairing
    // found one; then every team falls back to random pools.
    if (matchedDivisions.size() < league.getDivisions().size()) {
      println "Unable to match interleague pools. Falling back to random interleague pools."
      matchInterleaguePools = false
      this.generateRandomInterleaguePools()
      return
    }
    
    interleaguePools.each { OpponentPool pool ->
      println "Interleague pool: ${pool.teams}"
    }
 
    league.interleaguePools = interleaguePools
  }
  
  
  /**
   * Returns the smallest series count i below 1000 for which cycleTime * i, after
   * MathUtil.closeRound, is a whole number, or -1 if none is found; for a cycle time of 1.25, i =
   * 4 gives 5, so the result is 4.
   */
  private static int fewestAcceptableSeries(BigDecimal cycleTime) {
    for(int i = 1; i < 1000; i++) {
      BigDecimal result = MathUtil.closeRound(cycleTime * i)
      println result
      if (MathUtil.isWholeNumber(result))
        return i
    }
    return -1
  }
  
  /**
   * Recomputes the series counts and leftovers from the loaded settings and the capped lengths,
   * then derives bye counts from the pools' cycle times. It returns false with a printed reason
   * when a category's series cannot fill its round robin evenly. A preferred length of 0 would
   * make the divisions throw ArithmeticException.
   */
  private boolean doScheduleSizeChecks() {
    divisionalSeries = (gamesAgainstDivision / preferredSeriesLengths[INDEX_DIVISIONAL])
    subleagueSeries = (gamesAgainstSubleague / preferredSeriesLengths[INDEX_SUBLEAGUE])
    interleagueSeries = (gamesAgainstInterleague / preferredSeriesLengths[INDEX_INTERLEAGUE])
  
    divisionalLeftover = gamesAgainstDivision % preferredSeriesLengths[INDEX_DIVISIONAL]
    // A leftover of 1 is spread only if the series length is below the longest possible series, so
    // adding one game still fits the week.
    spreadDivisionalLeftover = preferredSeriesLengths[INDEX_DIVISIONAL] <= (longestPossibleSeries - 1)  && divisionalLeftover < 2
    
    subleagueLeftover = gamesAgainstSubleague % preferredSeriesLengths[INDEX_SUBLEAGUE]
    spreadSubleagueLeftover = preferredSeriesLengths[INDEX_SUBLEAGUE] <= (longestPossibleSeries - 1)  && subleagueLeftover < 2
    
    interleagueLeftover = gamesAgainstInterleague % preferredSeriesLengths[INDEX_INTERLEAGUE]
    spreadInterleagueLeftover = preferredSeriesLengths[INDEX_INTERLEAGUE] <= (longestPossibleSeries - 1)  && interleagueLeftover < 2
    
    println "Divisional series: ${divisionalSeries} of ${preferredSeriesLengths[INDEX_DIVISIONAL]} plus ${divisionalLeftover}"
    println "Subleague series: ${subleagueSeries} of ${preferredSeriesLengths[INDEX_SUBLEAGUE]} plus ${subleagueLeftover}"
    println "Interleague series: ${interleagueSeries} of ${preferredSeriesLengths[INDEX_INTERLEAGUE]} plus ${interleagueLeftover}"
    
    //Calculate cycle times
    interleagueCycleTime = 1
    subleagueCycleTime = 1
    divisionalCycleTime = 1
    
    // For an odd pool, the cycle time is its size over one less, e.g. 5 teams gives 5/4 = 1.25,
    // since one team sits out each round; the largest value across the category's pools is kept.
    league.interleaguePools.each { p ->
      if (p.size() % 2 == 1) {
        //For an odd number of teams, the fraction represents byes between the teams as they rotate in
        interleagueCycleTime = interleagueCycleTime.max(p.size()/(p.size() - 1))
      }
    }
    
    league.subleaguePools.each { p ->
      if (p.size() % 2 == 1) {
        subleagueCycleTime = subleagueCycleTime.max(p.size()/(p.size() - 1))
      }
    }
    
    league.divisionalPools.each { p ->
      if (p.size() % 2 == 1) {
        divisionalCycleTime = divisionalCycleTime.max(p.size()/(p.size() - 1))
      }
    }
    
    println "Cycle times I/S/D: ${interleagueCycleTime} ${subleagueCycleTime} ${divisionalCycleTime}"
    
    //If an even number of weeks is required to complete the balance
    //schedule, then the number of series must match the round-robin
    if (divisionalSeries % 2 != 0 && divisionalCycleTime > 1) {
      println "Unable to fit divisional games. For schedules with pools containing an odd number of teams, the number of series must be even."
      println "Currently: ${requiredGames[INDEX_DIVISIONAL]} games / ${preferredSeriesLengths[INDEX_DIVISIONAL]} games per series = $divisionalSeries"
      return false
    }
    else if (subleagueSeries % 2 != 0 && subleagueCycleTime > 1) {
      println "Unable to fit subleague games. For schedules with pools containing an odd number of teams, the number of series must be even."
      println "Currently: ${requiredGames[INDEX_SUBLEAGUE]} games / ${preferredSeriesLengths[INDEX_SUBLEAGUE]} games per series = $subleagueSeries"
      return false
    }
    else if (interleagueSeries % 2 != 0 && interleagueCycleTime > 1) {
      println "Unable to fit interleague games. For schedules with pools containing an odd number of teams, the number of series must be even."
      println "Currently: ${requiredGames[INDEX_INTERLEAGUE]} games / ${preferredSeriesLengths[INDEX_INTERLEAGUE]} games per series = $interleagueSeries"
      return false
    }
    
    // With no odd pools there are no byes, and the bye fields keep whatever values they already
    // held.
    if (divisionalCycleTime == 1 && subleagueCycleTime == 1 && interleagueCycleTime == 1)
      return true
    
    // Byes are the extra series the cycle needs: 16 series × 1.25 − 16 = 4, which is whole, but 10
    // series gives 2.5, so the check fails and reports a multiple of 4.
    divisionalByes = MathUtil.closeRound(divisionalSeries * divisionalCycleTime - divisionalSeries)
    if (!MathUtil.isWholeNumber(divisionalByes)) {
      int minSeries = Scheduler.fewestAcceptableSeries(divisionalCycleTime)
      println "Divisional games must be organized into a multiple of ${minSeries} series."
      println "Currently: ${requiredGames[INDEX_DIVISIONAL]} games / ${preferredSeriesLengths[INDEX_DIVISIONAL]} games per series = $divisionalSeries"
      return false
    }
    
    subleagueByes = MathUtil.closeRound(subleagueSeries * subleagueCycleTime - subleagueSeries)
    if (!MathUtil.isWholeNumber(subleagueByes)) {
      int minSeries = Scheduler.fewestAcceptableSeries(subleagueCycleTime)
      println "Subleague games must be organized into a multiple of ${minSeries} series."
      println "Currently: ${requiredGames[INDEX_SUBLEAGUE]} games / ${preferredSeriesLengths[INDEX_SUBLEAGUE]} games per series = $subleagueSeries"
      return false
    }
    
    interleagueByes = MathUtil.closeRound(interleagueSeries * interleagueCycleTime - interleagueSeries)
    println "Rounded byes: " + interleagueByes
    println "Normal byes: " + (interleagueSeries * interleagueCycleTime - interleagueSeries)
    if (!MathUtil.isWholeNumber(interleagueByes)) {
      int minSeries = Scheduler.fewestAcceptableSeries(interleagueCycleTime)
      println "Interleague games must be organized into a multiple of ${minSeries} series."
      println "Currently: ${requiredGames[INDEX_INTERLEAGUE]} games / ${preferredSeriesLengths[INDEX_INTERLEAGUE]} games per series = $interleagueSeries"
      return false
    }
    
    // The BigDecimal products are truncated into int fields; 4 byes in series of 3 give 12 bye
    // days.
    divisionalByeDays = divisionalByes * preferredSeriesLengths[INDEX_DIVISIONAL]
    subleagueByeDays = subleagueByes * preferredSeriesLengths[INDEX_SUBLEAGUE]
    interleagueByeDays = interleagueByes * preferredSeriesLengths[INDEX_INTERLEAGUE]

    println "Byes/Bye Days I/S/D: ${interleagueByes}/${interleagueByeDays} ${subleagueByes}/${subleagueByeDays} ${divisionalByes}/${divisionalByeDays}"
    
    return true
  }
  
  /**
   * Builds a calendar only: it spaces break days evenly, then walks the days and creates typed
   * series and placeholder games for whichever category is furthest from done, without naming
   * teams. It relies on the series counts, leftovers and bye values set by doScheduleSizeChecks.
   */
  private Schedule generateScheduleStructure() {
    int totalLength = getDesiredScheduleLength()

    println "Length of schedule: at most ${totalLength} days"

    Schedule calendar = new Schedule()
    calendar.initialize(this, totalLength, false)
    
    // Example: 180 days and 15 breaks gives 180 / 17 truncated to 10, so a break lands once at
    // least 10 playable days have passed; days already typed BREAK or ALLSTAR are never retyped.
    int daysBetweenBreaks = (int) (totalLength / (breakDays + 2))
    int daysSinceBreak = 0
    int breaksPlaced = 0
    
    calendar.schedule.each { Day d ->
      if (daysSinceBreak >= daysBetweenBreaks && d.type != DayType.BREAK && d.type != DayType.ALLSTAR && (breaksPlaced < breakDays)) {
        d.type = DayType.BREAK
        daysSinceBreak = 0
        breaksPlaced++
      }
      else {
        daysSinceBreak++
      }
    }

    println("Placed ${breaksPlaced} of ${breakDays} break days")

    // Bye days and bye series are added to the quotas, so bye slots take calendar days and series
    // like ordinary games.
    int remainingDivisionalGames = gamesAgainstDivision + divisionalByeDays
    int remainingSubleagueGames = gamesAgainstSubleague + subleagueByeDays
    int remainingInterleagueGames = gamesAgainstInterleague + interleagueByeDays

    int remainingDivisionalSeries = divisionalSeries + divisionalByes
    int remainingSubleagueSeries = subleagueSeries + subleagueByes
    int remainingInterleagueSeries = interleagueSeries + interleagueByes
    
    boolean scheduling = false
    DayType currentlyScheduling = null
    Series currentSeries = null
    int currentRunLength = 0
    int scheduledInCurrentRun = 0
    
    int dayIndex = 0
    // Each pass places one game or skips one break day; dayIndex always advances, so the calendar
    // must be long enough for every game and bye.
    while(remainingDivisionalGames + remainingSubleagueGames + remainingInterleagueGames > 0) {

      //Start a new series if necessary
      if (!scheduling) {
        
        //What type of series are we scheduling?
        double percentDivisional = 0
        // Fractions of each quota still unplaced; because byes are added, a fraction can start
        // above 1. A category with no games stays at 0.
        if (gamesAgainstDivision > 0) {
          percentDivisional = remainingDivisionalGames / gamesAgainstDivision
        }
        
        double percentSubleague = 0
        if (gamesAgainstSubleague > 0) {
          percentSubleague = remainingSubleagueGames / gamesAgainstSubleague
        }
        
        double percentInterleague = 0
        if (gamesAgainstInterleague > 0) {
          percentInterleague = remainingInterleagueGames / gamesAgainstInterleague
        }
                
        currentSeries = new Series()
                
        // The category with the largest remaining fraction is chosen, with ties going to
        // divisional, then subleague; e.g. 40/50 = 0.8 divisional against 30/30 = 1.0 subleague
        // picks subleague.
        if (percentDivisional >= percentSubleague && percentDivisional >= percentInterleague) {
          currentlyScheduling = DayType.DIVISIONAL
          currentSeries.type = SeriesType.DIVISIONAL
        }
        else {
          if (percentSubleague >= percentDivisional && percentSubleague >= percentInterleague) {
            currentlyScheduling = DayType.SUBLEAGUE
            currentSeries.type = SeriesType.SUBLEAGUE
          }
          else {
            currentlyScheduling = DayType.INTERLEAGUE
            currentSeries.type = SeriesType.INTERLEAGUE
          }
        }
        
        // The series is attached to the day on which it is chosen, and startDay is 1-based, even
        // if that day is a break that the next step skips.
        calendar.schedule[dayIndex].seriesStartingToday += currentSeries
        calendar.schedule[dayIndex].seriesOngoingToday += currentSeries
        
        currentSeries.startDay = dayIndex + 1
        scheduling = true
      }
    
      //If it's a break day, go on to the next day
      if (calendar.schedule[dayIndex].type == DayType.BREAK || calendar.schedule[dayIndex].type == DayType.ALLSTAR) {
        dayIndex++
        continue
      }
      
      //What length to make the series?
      if (currentRunLength == 0) {
        // The length is fixed once per series: the preferred length, one more when a leftover of 1
        // is being spread after the first 30% of the calendar, or the unspread leftover as a final
        // short series once the regular series run out.
        switch(currentlyScheduling) {
          case DayType.DIVISIONAL:
            if (remainingDivisionalSeries > 0) {
              remainingDivisionalSeries--
              currentRunLength = preferredSeriesLengths[INDEX_DIVISIONAL]
              if (spreadDivisionalLeftover && divisionalLeftover > 0 && dayIndex > calendar.schedule.size() * 0.3) {
                currentRunLength++
                divisionalLeftover--
              }
            } else {
              //If this happens, it's time to place an extra series of reduced length (the divisionalLeftover)
              if (divisionalLeftover > 0) {
                currentRunLength = divisionalLeftover
                divisionalLeftover = 0
              }          
            }
            break
          
          case DayType.SUBLEAGUE:
            if (remainingSubleagueSeries > 0) {
              remainingSubleagueSeries--
              currentRunLength = preferredSeriesLengths[INDEX_SUBLEAGUE]
              if (spreadSubleagueLeftover && subleagueLeftover > 0 && dayIndex > calendar.schedule.size() * 0.3) {
                currentRunLength++
                subleagueLeftover--
              }          
            } else if (subleagueLeftover > 0) {
              currentRunLength = subleagueLeftover
              subleagueLeftover = 0
            }
            break
            
          case DayType.INTERLEAGUE:
            if (remainingInterleagueSeries > 0) {
              remainingInterleagueSeries--
              currentRunLength = preferredSeriesLengths[INDEX_INTERLEAGUE]
              if (spreadInterleagueLeftover && interleagueLeftover > 0 && dayIndex > calendar.schedule.size() * 0.3) {
                currentRunLength++
                interleagueLeftover--
              }
            }
            else if (interleagueLeftover > 0) {
              currentRunLength = interleagueLeftover
              interleagueLeftover = 0
            }
            break
        }
        
        currentSeries.length = currentRunLength
      }

      //Place the new game
      calendar.schedule[dayIndex].type = currentlyScheduling
      scheduledInCurrentRun++
    
      Game g = new Game()
      g.parent = currentSeries
      g.day = calendar.schedule[dayIndex]
      g.type = SeriesType.getSeriesTypeForDayType(currentlyScheduling)
    
      currentSeries.games.add(g)
      calendar.schedule[dayIndex].seriesOngoingToday += currentSeries
      calendar.schedule[dayIndex].gamesToday += g
    
      switch (currentlyScheduling) {
        case DayType.DIVISIONAL:
          remainingDivisionalGames--
          break
        
        case DayType.SUBLEAGUE:
          remainingSubleagueGames--
          break
          
        case DayType.INTERLEAGUE:
          remainingInterleagueGames--
          break
      }
    
      //If we just finished a run of a particular type, change the currentlyScheduling type next iteration
      if (scheduledInCurrentRun >= currentRunLength) {
        currentRunLength = 0
        scheduledInCurrentRun = 0
        scheduling = false
        currentSeries.endDay = dayIndex + 1
      }
    
      dayIndex++
    }
    
    
    //Give a report
    int divisionalDays = 0
    int subleagueDays = 0
    int interleagueDays = 0
    int divisionalSeries = 0
    int subleagueSeries = 0
    int interleagueSeries = 0
    
    // Counting only seriesStartingToday counts each series once, even though it is also listed on
    // every day it is ongoing.
    calendar.schedule.each { Day d ->
      d.seriesStartingToday.each { Series s ->
        switch(s.type) {
          case SeriesType.DIVISIONAL:
            divisionalSeries++
            divisionalDays += s.games.size()
            break
            
          case SeriesType.SUBLEAGUE:
            subleagueSeries++
            subleagueDays += s.games.size()
            break
            
          case SeriesType.INTERLEAGUE:
            interleagueSeries++
            interleagueDays += s.games.size()
            break
            
        }
      }
    }
    
    println "Scheduled games/series I/S/D: ${interleagueDays}/${interleagueSeries} ${subleagueDays}/${subleagueSeries} ${divisionalDays}/${divisionalSeries}"
  
    return calendar
  }
  
  /**
   * Linear scan of league.teams; returns null when no team has that id.
   */
  Team getTeamById(int id) {
    for (Team t : league.teams) {
      if (t.id == id)
        return t
    }
    
    return null
  }
  
  /**
   * Turns the calendar into real matchups. It creates one round-robin group per pool and, walking
   * the calendar's series in day order, has every group of the series' category copy that series
   * into the new schedule and then rotate. Each pool therefore plays in every series of its
   * category, and the next series of that category is copied after the rotation. The cycle times
   * and matching flags passed in must be the ones doScheduleSizeChecks and doPoolSizeChecks left.
   */
  Schedule generateMatchups(Schedule calendar) {
    Schedule schedule =  new Schedule()
    schedule.initialize(this, calendar.schedule.size(), false)
    
    List interleagueGroups = []
    List subleagueGroups = []
    List divisionalGroups = []
    
    league.interleaguePools.each { OpponentPool interleaguePool ->
      interleagueGroups += new GroupedOpponentsRoundRobinGroup(GroupedOpponentsRoundRobinGroup.Type.INTERLEAGUE, interleaguePool, interleagueCycleTime, matchInterleaguePools)
    }
    
    league.subleaguePools.each { OpponentPool subleaguePool ->
      subleagueGroups += new GroupedOpponentsRoundRobinGroup(GroupedOpponentsRoundRobinGroup.Type.SUBLEAGUE, subleaguePool, subleagueCycleTime, matchSubleaguePools)
    }
    
    league.divisionalPools.each { OpponentPool divisionalPool ->
      divisionalGroups += new RoundRobinGroup(divisionalPool, divisionalCycleTime)
    }
    
    
    calendar.schedule.each { Day d ->
      d.seriesStartingToday.each { Series calendarSeries ->
        List groups = null
        
        // Any type other than interleague or subleague falls through to the divisional groups.
        if (calendarSeries.type == SeriesType.INTERLEAGUE)
          groups = interleagueGroups
        else if (calendarSeries.type == SeriesType.SUBLEAGUE)
          groups = subleagueGroups
        else
          groups = divisionalGroups
        
        groups.each{ RoundRobinGroup group ->
          
          group.copySeries(schedule, calendarSeries)
          group.rotate()
          
        }
        
      }
    }
    
    return schedule
  }
  
  /**
   * Sums the game days, breaks, the All-Star break and all bye days. When weekdays are aligned, it
   * counts whole weeks of non-off days until that sum is covered and returns those weeks in full
   * calendar days; e.g. 100 days with one off day a week needs 17 weeks, so 119 days. It must run
   * after doScheduleSizeChecks so the bye days are set.
   */
  private int getDesiredScheduleLength() {
    int desiredScheduleLength = totalGames + breakDays + allstarBreakDays + divisionalByeDays + subleagueByeDays + interleagueByeDays
    if (this.startDayOfWeek != -1) {
      int availableDaysPerWeek = 7 - offDaysOfWeek.size()
      int weeksRequired = 0
      int daysAvailable = 0
      while(daysAvailable < desiredScheduleLength) {
        weeksRequired++
        daysAvailable+= availableDaysPerWeek
      }
      
      desiredScheduleLength = weeksRequired * 7
    }
    return desiredScheduleLength
  }
  
  /**
   * Runs the full pipeline in the required order; a failed size check returns a fresh Schedule
   * without success set.
   */
  public Schedule schedule() {
    this.longestPossibleSeries = 1000
    // Finds the longest run of consecutive playable weekdays by walking one full week from the
    // first off day, using % 7 to wrap around so a run that crosses the end of the week is counted
    // whole.
    if (this.startDayOfWeek != -1 && this.offDaysOfWeek.size() > 0) {
      int run = 0
      int longestRun = 0
      for(int day = this.offDaysOfWeek[0]; day <= Day.SUNDAY + this.offDaysOfWeek[0]; day++) {
        //Wrapping over the end to fix cases where Monday is the first non-off day
        if (this.offDaysOfWeek.contains(day % 7)) {
          if (run > longestRun) {
            longestRun = run
          }
        
          run = 0
        }else{
          run++
        }
      }
      
      // Catches a run that is still open when the loop ends.
      if (run > longestRun)
        longestRun = run
      
      this.longestPossibleSeries = longestRun
    }
    println "Longest possible series: ${this.longestPossibleSeries}"
    
    largestPreferredSeriesLength = 0
    shortestPreferredSeriesLength = 1000
    // Caps each preferred length at the longest run so no series spans an off day; because the
    // list is static, the capped values persist for later runs.
    for(int i = 0; i < priorities.size(); i++) {
      if (preferredSeriesLengths[i] > this.longestPossibleSeries)
        preferredSeriesLengths[i] = this.longestPossibleSeries
      
      if (preferredSeriesLengths[i] > largestPreferredSeriesLength)
        largestPreferredSeriesLength = preferredSeriesLengths[i]
        
      if (preferredSeriesLengths[i] < shortestPreferredSeriesLength)
        shortestPreferredSeriesLength = preferredSeriesLengths[i]
    }
    
    println "Generating opponent pools..."
    // Pools must exist before the size checks, which compute cycle times from pool sizes.
    this.generateOpponentPools()
    
    if (!this.doScheduleSizeChecks()) {
      println "Aborting..."
      return new Schedule()
    }
    
    
    
    println "Generating schedule structure..."
    Schedule calendar = this.generateScheduleStructure()
    
    println "Generating games..."
    Schedule schedule = this.generateMatchups(calendar)

    // Success is marked before the home/away and intra-day adjustments, which Schedule performs on
    // the completed matchups.
    schedule.success = true

    println "Schedule successfully generated. Tweaking..."
    println "Adjusting home-away balance..."
    schedule.homeAwayBalance()
    
    println "Intra-day scheduling..."
    schedule.scheduleIntraday()
    
    return schedule
  }
  
  
}
