/*
 * Holds the whole REAL 8-Ball rulebook as fixed in-memory data and offers counting, lookup by
 * chapter, a list of REAL differences, and keyword search over it. Rules are grouped into ordered
 * chapters, and each rule is built by one of two private helpers that differ only in whether the
 * rule is flagged as a REAL difference. The read-only chapters list is the only shared state:
 * ruleCount, chapter(), differences() and search() all read it and none of them changes it. Search
 * runs the query and each rule's combined text through the same tokenizer, then returns every rule
 * whose tokens include all of the query's tokens, in rulebook order. No call order is required,
 * because the data is complete as soon as the object is initialized.
 */
package com.talnetor

/**
 * Declared as a Kotlin object, so there is exactly one instance. Its chapters list is built once,
 * when the object is first initialized, and every caller shares that same list. The two const vals
 * are compile-time constants that are inlined where they are used, so reading VERSION or
 * SOURCE_NOTE on its own does not build the chapter data.
 */
object RealEightBallRulebook {
    /**
     * Edition label for the rulebook text. Nothing in this object reads it, so editing the chapter
     * data below does not change it; it has to be updated by hand whenever the rules change.
     */
    const val VERSION = "FOUNDING RULEBOOK v1.0"

    /**
     * Compile-time constant made from two string literals joined with +, which is allowed in a
     * const val because both parts are literals. Its precedence statement matches rule 1.3: where
     * outside rules conflict, REAL 8-Ball rules control. The rules built with difference() are the
     * ones marked realDifference = true, and those are what differences() returns.
     */
    const val SOURCE_NOTE =
        "Original RackHouse rules structured with reference to current CSI/BCA game-rule and tournament-rule categories. " +
            "REAL 8-Ball differences control whenever another rule set differs."

    /**
     * Builds an ordinary rule with realDifference = false. No rule() call in this object passes
     * keywords, so the keywords parameter keeps its empty default and adds nothing to that rule's
     * search text. The number is stored as given and never parsed, so a value such as "10.10" is
     * only a display string here and does not control ordering.
     */
    private fun rule(
        number: String,
        title: String,
        text: String,
        keywords: Set<String> = emptySet()
    ) = RealEightBallRule(number, title, text, realDifference = false, keywords = keywords)

    /**
     * Same as rule() except that realDifference is true, which is the only thing differences()
     * filters on. Every difference() call in this object passes a keyword set. Those keywords are
     * joined into the rule's search text, so a query can match words that never appear in the
     * rule's title or body, such as "no" and "loss" taken from "no loss".
     */
    private fun difference(
        number: String,
        title: String,
        text: String,
        keywords: Set<String> = emptySet()
    ) = RealEightBallRule(number, title, text, realDifference = true, keywords = keywords)

    /**
     * The rulebook data, in display order. The order of this list and of each chapter's rules list
     * is the order in which differences() and search() return hits, because neither method sorts.
     * Chapter ids are the keys used by chapter(), and each id appears only once, so firstOrNull
     * finds the single match. A chapter's title and summary are added to the search text of every
     * rule in that chapter, so changing their wording changes which rules a query finds.
     */
    val chapters: List<RealEightBallChapter> = listOf(
        RealEightBallChapter(
            id = "foundation",
            title = "1. FOUNDATION AND AUTHORITY",
            summary = "Purpose, scope, precedence and player responsibility.",
            rules = listOf(
                rule(
                    "1.1",
                    "Purpose",
                    "REAL 8-Ball rewards skill, recovery and decision-making. A rack should be decided by pool play whenever reasonably possible."
                ),
                rule(
                    "1.2",
                    "Scope",
                    "These rules govern RackHouse REAL 8-Ball league matches, qualifiers, playoffs and tournaments unless an event guide states a permitted format adjustment."
                ),
                rule(
                    "1.3",
                    "Rule precedence",
                    "The event guide controls format and scheduling. This rulebook controls game play. A published REAL 8-Ball rule controls over any conflicting outside rule."
                ),
                rule(
                    "1.4",
                    "Player responsibility",
                    "Players must know the rules, watch the table, communicate clearly and ask for a ruling before the next shot when a disagreement could affect play."
                ),
                rule(
                    "1.5",
                    "Fair result",
                    "Officials should restore a fair playing condition when possible. A technical mistake that gives no competitive advantage should not automatically decide a rack."
                ),
                rule(
                    "1.6",
                    "No hidden local rules",
                    "A venue or division may not enforce an unpublished house rule during a match. Approved local variations must appear in the event guide before play begins."
                )
            )
        ),

        RealEightBallChapter(
            id = "equipment",
            title = "2. EQUIPMENT AND TABLE SETUP",
            summary = "Tables, balls, cues, racks and approved playing aids.",
            rules = listOf(
                rule(
                    "2.1",
                    "Playable table",
                    "The table must be level enough for fair competition, properly marked and free of objects that interfere with play. A serious condition must be reported before the match."
                ),
                rule(
                    "2.2",
                    "Ball set",
                    "Use one cue ball, seven solids, seven stripes and one 8-ball of a consistent regulation set. Damaged or mismatched balls may be replaced by an official."
                ),
                rule(
                    "2.3",
                    "Cues",
                    "Playing, break and jump cues must have legal tips and must not damage the cloth or balls. A player may change cues between shots."
                ),
                rule(
                    "2.4",
                    "Mechanical bridge",
                    "A mechanical bridge may support the cue. Other legal bridge attachments may be used when they do not mark or damage the equipment."
                ),
                rule(
                    "2.5",
                    "Racking equipment",
                    "A triangle, template or approved rack may be used. The rack must be removed without intentionally disturbing the layout."
                ),
                rule(
                    "2.6",
                    "Personal equipment",
                    "Gloves, chalk, cue extensions and medical or accessibility aids are allowed when they do not create an unfair aiming or measurement device."
                )
            )
        ),

        RealEightBallChapter(
            id = "match_start",
            title = "3. MATCH SETUP",
            summary = "Identity, format, lag, practice and readiness.",
            rules = listOf(
                rule(
                    "3.1",
                    "Match identity",
                    "Players must confirm the correct opponent, division and match number before the first break."
                ),
                rule(
                    "3.2",
                    "Race and format",
                    "The scorecard must show the race, handicap or team format before play. Disagreement is resolved before the opening lag or break."
                ),
                rule(
                    "3.3",
                    "Determining first break",
                    "The event may use a lag, coin toss or published assignment. Unless the format states otherwise, later racks alternate breakers."
                ),
                rule(
                    "3.4",
                    "Lag procedure",
                    "Each player shoots a legal object ball from behind the head string toward the foot cushion. The ball finishing closest to the head cushion wins the lag."
                ),
                rule(
                    "3.5",
                    "Practice",
                    "Practice is limited to the published warm-up period. Once the match begins, striking balls outside the active rack is not permitted."
                ),
                rule(
                    "3.6",
                    "Ready to play",
                    "A player is ready when present at the assigned table with required equipment and the digital or paper scorecard available."
                )
            )
        ),

        RealEightBallChapter(
            id = "rack_break",
            title = "4. RACKING AND THE BREAK",
            summary = "Rack pattern, legal break, scratches and the 8-ball on the break.",
            rules = listOf(
                rule(
                    "4.1",
                    "Rack pattern",
                    "Rack all fifteen object balls in a triangle with the 8-ball centered in the third row. Place one solid and one stripe in the two rear corners; all other balls are random."
                ),
                rule(
                    "4.2",
                    "Rack position",
                    "The apex ball is placed on the foot spot and the balls are pressed together as tightly as the table permits."
                ),
                rule(
                    "4.3",
                    "Inspecting the rack",
                    "The breaker may inspect the rack and request a reasonable correction before breaking. Repeated delay or demands for an impossible rack may be penalized."
                ),
                rule(
                    "4.4",
                    "Legal break",
                    "The cue ball begins behind the head string. A legal break pockets an object ball or drives at least four object balls to one or more cushions."
                ),
                rule(
                    "4.5",
                    "Illegal break",
                    "When the break requirement is not met, the incoming player chooses to break a new rack or require the original breaker to break again."
                ),
                difference(
                    "4.6",
                    "Scratch on the break",
                    "A cue-ball scratch or cue ball driven off the table gives the incoming player ball in hand anywhere on the table. The incoming player is never restricted to the kitchen.",
                    setOf("scratch", "break", "ball in hand", "anywhere")
                ),
                difference(
                    "4.7",
                    "8-ball on the break",
                    "The 8-ball is spotted and the rack continues. It is never an automatic win or loss. If the break was otherwise legal, normal continuation rules decide who shoots next.",
                    setOf("8 ball", "break", "spot", "win", "loss")
                ),
                rule(
                    "4.8",
                    "Jumped balls on the break",
                    "Object balls driven off the table remain out of play except the 8-ball, which is spotted. A cue ball off the table is a scratch."
                ),
                rule(
                    "4.9",
                    "Balls made on the break",
                    "Pocketed object balls remain down. They do not assign solids or stripes; the table remains open."
                )
            )
        ),

        RealEightBallChapter(
            id = "open_table",
            title = "5. OPEN TABLE AND GROUPS",
            summary = "How solids and stripes are established after the break.",
            rules = listOf(
                difference(
                    "5.1",
                    "Open after every break",
                    "The table is open after the break regardless of what was pocketed. Solids and stripes are not assigned by the break.",
                    setOf("open table", "break", "groups")
                ),
                rule(
                    "5.2",
                    "Legal balls while open",
                    "While the table is open, any solid or stripe may be contacted first. The 8-ball may not be contacted first."
                ),
                difference(
                    "5.3",
                    "No 8-first combinations",
                    "The cue ball may not contact the 8-ball first to make another ball. This applies while the table is open and after groups are assigned.",
                    setOf("8 first", "combination", "combo", "open table")
                ),
                rule(
                    "5.4",
                    "Claiming a group",
                    "A group is assigned when a player legally pockets a called solid or stripe on a shot after the break. That player owns that group and the opponent owns the other group."
                ),
                rule(
                    "5.5",
                    "Safety does not claim",
                    "A declared safety ends the inning even if a ball falls. A safety does not assign a group while the table is open."
                ),
                rule(
                    "5.6",
                    "Group correction",
                    "If players discover an assignment error before another shot, correct it. After another shot, an official determines the fairest continuation using the recorded and visible evidence."
                )
            )
        ),

        RealEightBallChapter(
            id = "calls_safeties",
            title = "6. CALLED SHOTS AND SAFETIES",
            summary = "Obvious shots, non-obvious shots, pockets and safety declarations.",
            rules = listOf(
                rule(
                    "6.1",
                    "Call-shot game",
                    "REAL 8-Ball is a call-shot game. The intended ball and pocket must be clear before the stroke."
                ),
                rule(
                    "6.2",
                    "Obvious shot",
                    "An obvious direct shot does not require a verbal call. The opponent may ask for clarification before the shooter is down on the shot."
                ),
                rule(
                    "6.3",
                    "Non-obvious shot",
                    "Banks, kicks, combinations, caroms and shots with a reasonably uncertain ball or pocket must be called clearly."
                ),
                rule(
                    "6.4",
                    "Uncalled non-obvious ball",
                    "If a non-obvious ball falls without a valid call, it stays pocketed and the inning ends unless another rule requires spotting."
                ),
                rule(
                    "6.5",
                    "Safety",
                    "A player may call safety before the shot. After a legal safety, the inning ends even if the called ball is pocketed."
                ),
                rule(
                    "6.6",
                    "Calling the 8-ball",
                    "The player must clearly designate the intended pocket for the 8-ball. A pocket remains called only for that shot."
                )
            )
        ),

        RealEightBallChapter(
            id = "legal_play",
            title = "7. LEGAL SHOTS AND CONTINUING PLAY",
            summary = "First contact, cushion requirements, innings and combinations.",
            rules = listOf(
                rule(
                    "7.1",
                    "Legal first contact",
                    "The cue ball must first contact a legal object ball: either group while open, the player's assigned group, or the 8-ball only when that player is on the 8."
                ),
                rule(
                    "7.2",
                    "Cushion or pocket",
                    "After legal first contact, at least one ball must be pocketed or the cue ball or an object ball must contact a cushion."
                ),
                rule(
                    "7.3",
                    "Continuing the inning",
                    "The shooter continues after legally pocketing a called ball from the correct group without fouling."
                ),
                rule(
                    "7.4",
                    "Additional balls",
                    "Additional object balls pocketed on a legal shot remain pocketed unless a rule specifically requires the 8-ball to be spotted."
                ),
                rule(
                    "7.5",
                    "Opponent's ball pocketed",
                    "An opponent's group ball pocketed on an otherwise legal shot stays down. It does not by itself end the inning if the called ball was legally made."
                ),
                rule(
                    "7.6",
                    "Combination order",
                    "A combination is legal only when the cue ball first contacts a legal object ball. The 8-ball may be contacted later in the combination but never first until the shooter is on the 8."
                ),
                rule(
                    "7.7",
                    "End of inning",
                    "The inning ends after a miss, a legal safety, an uncalled non-obvious pocketed ball or a foul."
                )
            )
        ),

        RealEightBallChapter(
            id = "fouls",
            title = "8. STANDARD FOULS",
            summary = "Cue-ball fouls, illegal contact, bad strokes and disturbed balls.",
            rules = listOf(
                rule(
                    "8.1",
                    "Cue-ball scratch",
                    "Pocketing the cue ball or driving it off the table is a foul."
                ),
                rule(
                    "8.2",
                    "Wrong first ball",
                    "Contacting an illegal object ball first is a foul, including contacting the 8-ball first before the shooter is on the 8."
                ),
                rule(
                    "8.3",
                    "No cushion after contact",
                    "Failing to pocket a ball or drive any ball to a cushion after legal first contact is a foul."
                ),
                rule(
                    "8.4",
                    "Double hit and push shot",
                    "Striking the cue ball more than once or maintaining cue-tip contact long enough to push it is a foul."
                ),
                rule(
                    "8.5",
                    "No foot on floor",
                    "At least one foot must touch the floor when the cue tip contacts the cue ball, unless an approved accessibility exception applies."
                ),
                rule(
                    "8.6",
                    "Balls still moving",
                    "Shooting while any ball from the previous shot is still moving or spinning is a foul."
                ),
                rule(
                    "8.7",
                    "Disturbed object ball",
                    "Accidentally moving an object ball is handled under the event's cue-ball-fouls-only or all-ball-fouls policy. The policy must be announced before play."
                ),
                rule(
                    "8.8",
                    "Illegal jump",
                    "Scooping under the cue ball or using an illegal stroke to jump is a foul. A legal jump stroke drives the cue ball into the cloth before it rises."
                ),
                rule(
                    "8.9",
                    "Illegal marking or measuring",
                    "Using balls, chalk or equipment to mark a target or measure a gap is a foul and may also be unsportsmanlike conduct."
                ),
                rule(
                    "8.10",
                    "Deliberate foul",
                    "A player may not deliberately move balls by hand, intentionally strike the wrong ball or otherwise manufacture a foul to alter the layout. The director may impose an enhanced penalty."
                )
            )
        ),

        RealEightBallChapter(
            id = "ball_in_hand",
            title = "9. BALL IN HAND AND SPOTTING",
            summary = "Placement, fouls, spotting lines and frozen positions.",
            rules = listOf(
                rule(
                    "9.1",
                    "Standard foul penalty",
                    "After a standard foul, the opponent receives ball in hand anywhere on the playing surface unless a specific rule states otherwise."
                ),
                rule(
                    "9.2",
                    "Placement",
                    "With ball in hand, the player may place and reposition the cue ball until making the next stroke. Placement may not be used as a measuring tool."
                ),
                rule(
                    "9.3",
                    "Object ball disturbed during placement",
                    "If cue-ball placement disturbs an object ball, stop play and request restoration or a ruling before shooting."
                ),
                rule(
                    "9.4",
                    "Spotting the 8-ball",
                    "Place the 8-ball on the foot spot. If occupied, place it on the long string as close as possible below the foot spot without touching another ball."
                ),
                rule(
                    "9.5",
                    "Spot unavailable",
                    "When the entire spotting line is blocked, place the 8-ball on the long string above the foot spot as close as possible without touching another ball."
                ),
                rule(
                    "9.6",
                    "Ball frozen to cushion",
                    "A ball declared frozen must leave that cushion, cause another ball to contact a cushion or be pocketed for the cushion requirement to be satisfied."
                )
            )
        ),

        RealEightBallChapter(
            id = "eight_ball",
            title = "10. THE 8-BALL AND WINNING",
            summary = "When the 8-ball becomes legal and how a rack is won.",
            rules = listOf(
                difference(
                    "10.1",
                    "When you are on the 8",
                    "The 8-ball becomes the player's legal object ball only after no balls from that player's assigned group remain on the table.",
                    setOf("on the 8", "legal object ball")
                ),
                difference(
                    "10.2",
                    "Only way to win",
                    "A player wins only by clearing the assigned group and then legally pocketing the 8-ball in the called pocket without a foul.",
                    setOf("win", "called pocket", "clear group")
                ),
                difference(
                    "10.3",
                    "No accidental loss",
                    "Pocketing or moving the 8-ball incorrectly does not create an automatic loss. Apply the specific continuation and penalty rule, spot the 8-ball when required, and continue the rack.",
                    setOf("loss", "spot", "8 ball")
                ),
                difference(
                    "10.4",
                    "8-ball in the wrong pocket",
                    "Spot the 8-ball and end the shooter's inning. It is not a loss. Ball in hand applies only if the shot also contained a standard foul.",
                    setOf("wrong pocket", "spot", "no loss")
                ),
                difference(
                    "10.5",
                    "8-ball pocketed early",
                    "If the 8-ball is pocketed before the shooter is legally on it, spot the 8-ball and end the inning. Apply ball in hand only when the shot also contained a foul.",
                    setOf("early 8", "spot", "no loss")
                ),
                difference(
                    "10.6",
                    "Scratch while shooting the 8",
                    "A scratch is not loss of rack. The opponent receives ball in hand anywhere. If the 8-ball was pocketed, spot it before play continues.",
                    setOf("scratch", "8 ball", "ball in hand", "no loss")
                ),
                difference(
                    "10.7",
                    "8-ball off the table",
                    "Spot the 8-ball and give the opponent ball in hand anywhere. The rack continues.",
                    setOf("off table", "jumped 8", "spot", "ball in hand")
                ),
                difference(
                    "10.8",
                    "Last group ball and 8-ball together",
                    "If the player's final group ball and the 8-ball are pocketed on the same stroke, the group ball stays down, the 8-ball is spotted and the inning ends. It is neither a win nor a loss.",
                    setOf("last ball", "same shot", "spot", "no win", "no loss")
                ),
                rule(
                    "10.9",
                    "Foul without pocketing the 8",
                    "When a player is on the 8 and fouls without pocketing it, the opponent receives ball in hand and the rack continues."
                ),
                rule(
                    "10.10",
                    "Winning confirmation",
                    "The rack ends only after the 8-ball rests in the called pocket and the shot is confirmed legal. Update the score before racking the next game."
                )
            )
        ),

        RealEightBallChapter(
            id = "special_situations",
            title = "11. SPECIAL TABLE SITUATIONS",
            summary = "Hanging balls, outside interference, stalemates and replayed racks.",
            rules = listOf(
                rule(
                    "11.1",
                    "Ball settling by itself",
                    "A ball that falls without being contacted is restored when its movement materially affects the prior or next shot. An official determines the fairest restoration."
                ),
                rule(
                    "11.2",
                    "Hanging ball time",
                    "After all balls stop, allow a brief natural settling period. A ball that falls later without contact is treated as a settling ball, not as part of a new shot."
                ),
                rule(
                    "11.3",
                    "Outside interference",
                    "If a person, object or equipment failure changes the table, stop play. Restore the position when possible; replay the shot only when restoration cannot produce a fair result."
                ),
                rule(
                    "11.4",
                    "Forgotten spotted 8-ball",
                    "If play continues while the 8-ball should have been spotted, stop at the first discovery and spot it. Completed legal shots stand unless an official finds a direct unfair effect."
                ),
                rule(
                    "11.5",
                    "Stalemate",
                    "A referee may declare stalemate when neither player can make meaningful progress without an unavoidable severe penalty, or after repeated innings with no material change."
                ),
                rule(
                    "11.6",
                    "Stalemate replay",
                    "Replay a stalemated rack with the original breaker breaking again. The unfinished rack does not count in the match score."
                ),
                rule(
                    "11.7",
                    "Mutual stalemate",
                    "Both players may request a stalemate ruling early. If they agree and no official is available, the league director may approve an immediate replay."
                )
            )
        ),

        RealEightBallChapter(
            id = "teams_doubles",
            title = "12. TEAMS, DOUBLES AND COACHING",
            summary = "Lineups, substitutions, shooting order and communication.",
            rules = listOf(
                rule(
                    "12.1",
                    "Official lineup",
                    "The captain submits the lineup by the published deadline. A player may not occupy more than one lineup position unless the format expressly permits it."
                ),
                rule(
                    "12.2",
                    "Substitution",
                    "A substitution must be eligible, recorded and made before the affected individual game begins unless an emergency rule applies."
                ),
                rule(
                    "12.3",
                    "Scotch doubles order",
                    "Partners alternate shots throughout the inning. A foul ends the inning; the same rotation resumes the next time that team comes to the table."
                ),
                rule(
                    "12.4",
                    "Wrong shooting order",
                    "Shooting out of order is a foul when discovered before the opponent shoots. Correct the order for the team's next inning."
                ),
                rule(
                    "12.5",
                    "Coaching",
                    "Coaching is allowed only during a recorded timeout or when the event format specifically allows open team communication."
                ),
                rule(
                    "12.6",
                    "Captain communication",
                    "Captains may handle score, lineup and rules questions but may not interrupt a player who is down on a shot."
                ),
                rule(
                    "12.7",
                    "Multiple tables",
                    "When a team match uses multiple tables, each active table is scored independently and captains must keep the shared match total synchronized."
                )
            )
        ),

        RealEightBallChapter(
            id = "scorekeeping",
            title = "13. SCOREKEEPING AND RESULTS",
            summary = "Rack scores, verification, corrections and audit history.",
            rules = listOf(
                rule(
                    "13.1",
                    "Record every rack",
                    "Record each rack immediately after it ends. The score must identify the winner and any format-specific points."
                ),
                rule(
                    "13.2",
                    "Shared verification",
                    "Both players or captains review the displayed score during the match and before submitting the final result."
                ),
                rule(
                    "13.3",
                    "Correction during match",
                    "An agreed scoring mistake may be corrected before final submission. The app keeps an audit entry showing who changed it and when."
                ),
                rule(
                    "13.4",
                    "Disputed result",
                    "Do not submit a disputed final score as agreed. Mark it for director review and preserve photos, score sheets or witnesses."
                ),
                rule(
                    "13.5",
                    "Final submission",
                    "A submitted result updates standings only after required player or captain verification."
                ),
                rule(
                    "13.6",
                    "Duplicate protection",
                    "The same match result may be submitted only once. A later correction requires authorized reversal rather than a second result."
                )
            )
        ),

        RealEightBallChapter(
            id = "scheduling",
            title = "14. SCHEDULING, MATCH CALLS AND FORFEITS",
            summary = "Assignments, arrival protection, grace periods and table movement.",
            rules = listOf(
                rule(
                    "14.1",
                    "Official match call",
                    "The in-app table assignment, venue display or director announcement starts the match-call process."
                ),
                rule(
                    "14.2",
                    "Protected call clock",
                    "A player receives the published arrival window after the official call. The My Match countdown records the call time and check-in time."
                ),
                rule(
                    "14.3",
                    "Player check-in",
                    "Tapping I'M HERE confirms arrival but does not start play until the table and opponent are ready."
                ),
                rule(
                    "14.4",
                    "Late player",
                    "A forfeit review begins only after the full grace period. The director verifies the call, delivery method, table readiness and any approved emergency before ruling."
                ),
                rule(
                    "14.5",
                    "Broken or unsafe table",
                    "The director may hold a table and return its matches to the queue without penalizing players."
                ),
                rule(
                    "14.6",
                    "Reassignment",
                    "A changed table assignment replaces the earlier call and must be delivered to both sides with a new visible audit entry."
                ),
                rule(
                    "14.7",
                    "No automatic app forfeit",
                    "Software may flag a review but may not finalize a forfeit without director confirmation."
                )
            )
        ),

        RealEightBallChapter(
            id = "officials",
            title = "15. REFEREES, DISPUTES AND APPEALS",
            summary = "Calling officials, evidence, rulings, protests and review.",
            rules = listOf(
                rule(
                    "15.1",
                    "Requesting an official",
                    "Either player may request an official before a shot when a hit, frozen-ball condition or rule application may be disputed."
                ),
                rule(
                    "15.2",
                    "Stop before the shot",
                    "A player seeking a ruling must speak before the opponent is down on the shot whenever possible."
                ),
                rule(
                    "15.3",
                    "Observed shot",
                    "When an official is called to watch a hit, that official's judgment controls the factual result of the shot."
                ),
                rule(
                    "15.4",
                    "Unobserved disagreement",
                    "Without an official or conclusive evidence, the director applies the rulebook, available testimony and the presumption that prevents an unsupported technical claim from deciding the rack."
                ),
                rule(
                    "15.5",
                    "Protest timing",
                    "Protest a game ruling before the next rack begins and a match result before final submission, unless the disputed fact could not reasonably have been discovered earlier."
                ),
                rule(
                    "15.6",
                    "Appeal",
                    "A player may respectfully request one review by the designated senior official or tournament director. Play pauses only when instructed."
                ),
                rule(
                    "15.7",
                    "Evidence",
                    "The official may review the scorecard, audit history, approved video, table camera, witnesses and physical layout."
                ),
                rule(
                    "15.8",
                    "Final authority",
                    "The tournament director has final event authority unless the event guide provides a higher appeal panel."
                )
            )
        ),

        RealEightBallChapter(
            id = "sportsmanship",
            title = "16. SPORTSMANSHIP AND CONDUCT",
            summary = "Communication, pace, distractions, concessions and penalties.",
            rules = listOf(
                rule(
                    "16.1",
                    "Respectful communication",
                    "Players must communicate calls and questions clearly without harassment, threats or abusive language."
                ),
                rule(
                    "16.2",
                    "Opponent's turn",
                    "Remain clear of the table, sight line and shooting space while the opponent is at the table."
                ),
                rule(
                    "16.3",
                    "Distraction",
                    "Intentional noise, movement, equipment handling or conversation meant to disturb a shooter is unsportsmanlike conduct."
                ),
                rule(
                    "16.4",
                    "Pace of play",
                    "Players must maintain reasonable progress. An official may issue a warning and then use a shot clock when delay continues."
                ),
                rule(
                    "16.5",
                    "Concession",
                    "A clear concession ends the rack or match. Casual compliments are not concessions unless accompanied by an unmistakable surrender of play."
                ),
                rule(
                    "16.6",
                    "Tampering",
                    "Changing balls, score, table assignment, video evidence or app records without authority is serious misconduct."
                ),
                rule(
                    "16.7",
                    "Penalty ladder",
                    "Depending on severity, penalties may include warning, ball in hand, loss of inning, loss of rack, loss of match, removal from the venue or disciplinary review."
                ),
                rule(
                    "16.8",
                    "Immediate serious conduct",
                    "Violence, credible threats, intentional equipment damage or proven cheating may bypass progressive warnings."
                )
            )
        ),

        RealEightBallChapter(
            id = "eligibility",
            title = "17. ELIGIBILITY, RATINGS AND NATIONALS LOCK",
            summary = "Roster checks, anti-sandbagging review and championship protection.",
            rules = listOf(
                rule(
                    "17.1",
                    "Verified identity",
                    "League and championship players compete under a verified account and must provide the identification required by the event."
                ),
                rule(
                    "17.2",
                    "Roster deadline",
                    "The event guide sets roster and substitution deadlines. A published emergency process may allow a reviewed replacement."
                ),
                rule(
                    "17.3",
                    "Rating review",
                    "Ratings and handicaps are reviewed before playoffs and Nationals using match history, opponent strength and integrity alerts."
                ),
                rule(
                    "17.4",
                    "Anti-sandbagging process",
                    "A flag triggers review, not automatic guilt. The player receives notice of the evidence and an opportunity to respond."
                ),
                difference(
                    "17.5",
                    "Nationals Lock",
                    "After Nationals check-in verifies roster, identity, eligibility, rating and match history, eligibility and race structure are frozen for that event.",
                    setOf("nationals", "lock", "rating", "eligibility")
                ),
                difference(
                    "17.6",
                    "Strong play is protected",
                    "Improved performance during Nationals cannot by itself disqualify a player, raise a race or remove a team after the lock.",
                    setOf("nationals", "strong play", "disqualify", "race")
                ),
                rule(
                    "17.7",
                    "Cheating remains punishable",
                    "Nationals Lock does not protect identity fraud, collusion, score manipulation or other proven cheating. Those cases use the event's evidence and appeal procedure."
                )
            )
        ),

        RealEightBallChapter(
            id = "venue_safety",
            title = "18. VENUE, SAFETY AND ACCESSIBILITY",
            summary = "Safe play, accommodations, spectators and streaming equipment.",
            rules = listOf(
                rule(
                    "18.1",
                    "Safe playing area",
                    "Keep cases, drinks, cords and personal items outside the active table area and walkways."
                ),
                rule(
                    "18.2",
                    "Medical and accessibility accommodation",
                    "Reasonable aids, seating, extra positioning time and approved assistance are allowed when they preserve the essential skill of the shot."
                ),
                rule(
                    "18.3",
                    "Spectators",
                    "Spectators may watch and support players but may not coach, call fouls, approach the table or interfere with officials."
                ),
                rule(
                    "18.4",
                    "Streaming equipment",
                    "Cameras, microphones and lights must not obstruct players or alter table conditions. Only authorized staff may reposition venue equipment during a match."
                ),
                rule(
                    "18.5",
                    "Emergency pause",
                    "A director may pause play for illness, safety, power failure or venue emergency. Preserve the score and table position when practical."
                ),
                rule(
                    "18.6",
                    "Minors",
                    "A minor follows the same game rules and must satisfy the event's supervision and venue-entry requirements."
                )
            )
        ),

        RealEightBallChapter(
            id = "definitions",
            title = "19. QUICK DEFINITIONS",
            summary = "Plain-language meanings of the terms used throughout the book.",
            rules = listOf(
                rule("19.1", "Ball in hand", "Permission to place the cue ball anywhere on the playing surface before the next stroke."),
                rule("19.2", "Break shot", "The first stroke of a rack."),
                rule("19.3", "Called ball and pocket", "The object ball and destination pocket the shooter identifies for a call shot."),
                rule("19.4", "Group", "The seven solids or seven stripes assigned to a player."),
                rule("19.5", "Inning", "One player's or team's turn at the table."),
                rule("19.6", "Legal object ball", "A ball the cue ball is permitted to contact first on the current shot."),
                rule("19.7", "Open table", "The period after the break before solids and stripes are assigned."),
                rule("19.8", "On the 8", "The condition in which none of the player's assigned group balls remain on the table."),
                rule("19.9", "Safety", "A declared legal shot that intentionally ends the shooter's inning."),
                rule("19.10", "Spot", "To return a required ball to the table using the foot spot and long-string placement procedure.")
            )
        )
    )

    /**
     * Computed again on every read by adding up the sizes of each chapter's rules list; nothing is
     * cached. With the current data the total is 138: 6+6+6+9+6+6+7+10+6+10+7+7+6+7+8+8+7+6+10.
     * Adding or removing a rule updates the count with no other edit.
     */
    val ruleCount: Int
        get() = chapters.sumOf { it.rules.size }

    /**
     * Exact, case-sensitive comparison with the chapter id, so "eight_ball" finds chapter 10 but
     * "Eight_Ball" or "10" returns null. Callers must handle the null case for an unknown id.
     * Because the ids are unique, at most one chapter can match.
     */
    fun chapter(chapterId: String): RealEightBallChapter? =
        chapters.firstOrNull { it.id == chapterId }

    /**
     * Walks the chapters in order, keeps only rules built with difference(), and wraps each one
     * with its chapter's id and title so the caller can group or link the hit without looking the
     * chapter up again. With the current data this returns 14 hits: 4.6, 4.7, 5.1, 5.3, 10.1 to
     * 10.8, 17.5 and 17.6, in that order. A new list is built on every call.
     */
    fun differences(): List<RealEightBallSearchHit> =
        chapters.flatMap { chapter ->
            chapter.rules
                .filter { it.realDifference }
                .map { RealEightBallSearchHit(chapter.id, chapter.title, it) }
        }

    /**
     * Works as an AND search over whole tokens. A rule is a hit only if every token left in the
     * query after normalization appears among that rule's tokens. Matching is exact token
     * equality, not substring matching, so "pock" does not find "pocket". There is no ranking:
     * hits keep rulebook order, and a rule is returned at most once because each rule is checked
     * once.
     */
    fun search(query: String): List<RealEightBallSearchHit> {
        val terms = searchTerms(query)
        // Needed because all() on an empty list is true. Without this return, a blank query, a
        // query made only of punctuation, or one made only of ignored words such as "what is the"
        // would match all 138 rules.
        if (terms.isEmpty()) return emptyList()

        // flatMap over chapters and mapNotNull over each chapter's rules keep the hits in chapter
        // order and then rule order, and drop the rules that do not match.
        return chapters.flatMap { chapter ->
            chapter.rules.mapNotNull { rule ->
                val searchableText = listOf(
                    chapter.title,
                    chapter.summary,
                    rule.number,
                    rule.title,
                    rule.text,
                    rule.keywords.joinToString(" ")
                ).joinToString(" ")

                // Builds each rule's token set with the same normalizer, so word forms and
                // "eight"/"8" reduce to the same tokens on both sides, but ignored words are kept
                // here because keeping them costs nothing for matching. Chapter text counts toward
                // every rule in that chapter: "WINNING" in chapter 10's title and "won" in its
                // summary give every rule in chapter 10 the token "win". The set is rebuilt for
                // every rule on every call, and is a Set so membership checks are fast.
                val searchableTerms = searchTerms(searchableText, removeQuestionWords = false).toSet()
                // Trace for ["win", "scratch"]: rule 10.6 has "scratch" in its own text and "win"
                // from its chapter title, and rule 4.7 has "win" in its text and keywords and
                // "scratch" from chapter 4's summary word "scratches". Rule 4.6 has "scratch" but
                // no "win" anywhere in its chapter or rule text, so it fails. The result is 4.7
                // followed by 10.6.
                if (terms.all { it in searchableTerms }) {
                    // Each hit carries the chapter's id and title along with the rule, the same
                    // shape that differences() returns, so both lists can be shown the same way.
                    RealEightBallSearchHit(chapter.id, chapter.title, rule)
                } else {
                    // Returning null here is what makes mapNotNull drop the rule from the results.
                    null
                }
            }
        }
    }

    /**
     * The single tokenizer for both sides of a search. Queries use the default true, which drops
     * the ignored words; rule text passes false so that every word is kept. The result has no
     * duplicates and no empty tokens, and it keeps first-seen order.
     */
    private fun searchTerms(value: String, removeQuestionWords: Boolean = true): List<String> {
        // Built again on every call. It is only consulted when removeQuestionWords is true, so the
        // same words can still exist as tokens on the rule side. Because "on", "in" and "the" are
        // listed, the query "on the 8" reduces to just ["8"], and "ball in hand" reduces to
        // ["ball", "hand"].
        val ignoredWords = setOf(
            "a", "an", "and", "are", "be", "can", "could", "did", "do", "does", "for", "how",
            "i", "if", "in", "is", "it", "my", "of", "on", "or", "should", "the", "to",
            "was", "we", "what", "when", "where", "will", "with", "would", "you", "your"
        )

        // Steps: lowercase; replace every run of characters other than a to z and 0 to 9 with one
        // space; trim; split on whitespace; drop blanks; drop ignored words if asked; map word
        // forms; remove repeats. Trace: "8-Ball Scratched?" becomes "8 ball scratched" and then
        // ["8", "ball", "scratch"]. Digits and dots split apart, so "10.6" gives ["10", "6"]. The
        // mapping is an exact lookup of the whole token, so forms not listed pass through
        // unchanged: "balls" does not become "ball", and "pocket" needs no mapping.
        return value
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .filterNot { removeQuestionWords && it in ignoredWords }
            // Reduce word forms to a shared stem so queries match rule text
            .map { term ->
                when (term) {
                    "eight" -> "8"
                    "won", "wins", "winning" -> "win"
                    "lose", "loses", "lost", "losing" -> "loss"
                    "pocketed", "pocketing", "pockets" -> "pocket"
                    "fouled", "fouling", "fouls" -> "foul"
                    "scratched", "scratching", "scratches" -> "scratch"
                    "breaks", "breaking", "broke" -> "break"
                    else -> term
                }
            }
            .distinct()
    }
}
