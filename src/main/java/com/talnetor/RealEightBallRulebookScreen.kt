/*
 * Draws a searchable eight-ball rulebook screen in Compose and picks one of four views from three
 * saved state values: a search query, an open chapter id and a differences flag. The `when` block
 * gives them a fixed priority: a non-blank query first, then an open chapter, then the differences
 * list, then the chapter home. Every view reads its data from `RealEightBallRulebook` and reports
 * clicks through lambdas that only change that state. Each change triggers recomposition, which
 * picks the view again. The view helpers emit their items into the caller's `Column`, so they
 * share its 12dp spacing and need no layout of their own.
 */
package com.talnetor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RealEightBallRulebookContent() {
    // `rememberSaveable` keeps the query and the navigation across configuration changes such as
    // rotation, because a String, a nullable String and a Boolean can all be saved without a
    // custom saver.
    var search by rememberSaveable { mutableStateOf("") }
    var openChapterId by rememberSaveable { mutableStateOf<String?>(null) }
    var showDifferences by rememberSaveable { mutableStateOf(false) }

    // This is null when no chapter is open. It is looked up again on every recomposition, so only
    // the id has to be saved.
    val openChapter = openChapterId?.let(RealEightBallRulebook::chapter)
    // The search runs again on every recomposition while the query is non-blank. A blank or
    // whitespace-only query skips the lookup and yields an empty list.
    val searchResults = if (search.isBlank()) emptyList() else RealEightBallRulebook.search(search)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        RulebookHeader()
        // Each keystroke also clears the open chapter and the differences flag. Clearing the query
        // afterwards therefore lands on the chapter home rather than a view that was hidden behind
        // the search results.
        OutlinedTextField(
            value = search,
            onValueChange = { search = it; openChapterId = null; showDifferences = false },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search the real rulebook") },
            placeholder = { Text("e.g. break, scratch, 8-ball, coaching") },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedTextColor = RulebookText,
                unfocusedTextColor = RulebookText,
                focusedContainerColor = RulebookPanel,
                unfocusedContainerColor = RulebookPanel,
                focusedIndicatorColor = RulebookGreen,
                unfocusedIndicatorColor = RulebookBorder,
                focusedLabelColor = RulebookGreen,
                unfocusedLabelColor = RulebookMuted,
                cursorColor = RulebookGreen,
                focusedPlaceholderColor = RulebookMuted,
                unfocusedPlaceholderColor = RulebookMuted
            )
        )
        // The order of these branches decides which view wins. For example, with `openChapterId`
        // set and the query "break", the search results show, because the query is checked first.
        when {
            // Opening a chapter from a hit must also clear the query. Otherwise the search branch
            // would still match and the chapter would never appear.
            search.isNotBlank() -> SearchResults(
                query = search,
                results = searchResults,
                onClear = { search = "" },
                onOpenChapter = { openChapterId = it; search = "" }
            )
            // Going back only clears the chapter id. If `showDifferences` were still true, the
            // differences list would appear, but the callbacks that open a chapter from that list
            // clear the flag first.
            openChapter != null -> ChapterDetail(
                chapter = openChapter,
                onBack = { openChapterId = null }
            )
            // Clearing `showDifferences` before opening a chapter makes the chapter's back button
            // return to the home list instead of the differences list.
            showDifferences -> DifferenceList(
                onBack = { showDifferences = false },
                onOpenChapter = { showDifferences = false; openChapterId = it }
            )
            else -> RulebookHome(
                onShowDifferences = { showDifferences = true },
                onOpenChapter = { openChapterId = it }
            )
        }
    }
}

@Composable
private fun RulebookHeader() {
    // This header sits above the search field in every view, and the source note is shown in full
    // on every screen.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = RulebookPanel,
        border = BorderStroke(1.dp, RulebookBorder)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("AMERICAN ACCU-STATS EDITION", color = RulebookMuted, fontSize = 10.sp, fontWeight = FontWeight.Black)
            Text("RESEARCHED ACCU-STATS RULEBOOK", color = RulebookText, fontSize = 19.sp, fontWeight = FontWeight.Black)
            Text(
                RealEightBallRulebook.SOURCE_NOTE,
                color = RulebookMuted,
                fontSize = 10.sp,
                lineHeight = 14.sp
            )
        }
    }
}

/**
 * The button and the chapter list are emitted as siblings into the caller's `Column`, so their
 * spacing comes from there. Each chapter button passes back only the chapter's id, and the parent
 * resolves it.
 */
@Composable
private fun RulebookHome(onShowDifferences: () -> Unit, onOpenChapter: (String) -> Unit) {
    Button(
        onClick = onShowDifferences,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = RulebookGold, contentColor = Color(0xFF151000))
    ) {
        Text("REAL DIFFERENCES FROM BLA 9-BALL", fontSize = 11.sp, fontWeight = FontWeight.Black)
    }
    Text("CHAPTERS", color = RulebookMuted, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
    RealEightBallRulebook.chapters.forEach { chapter ->
        ChapterButton(chapter, onClick = { onOpenChapter(chapter.id) })
    }
}

@Composable
private fun ChapterButton(chapter: RealEightBallChapter, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = RulebookPanel, contentColor = RulebookText),
        border = BorderStroke(1.dp, RulebookBorder)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(chapter.title, color = RulebookText, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Text(chapter.summary, color = RulebookMuted, fontSize = 9.sp, lineHeight = 12.sp)
            // The count is the length of the chapter's rule list, so a chapter with no rules shows
            // "0 RULES".
            Text("${chapter.rules.size} RULES", color = RulebookGreen, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shows every rule of the chapter in list order, with no paging. The back button only asks the
 * parent to clear the open chapter.
 */
@Composable
private fun ChapterDetail(chapter: RealEightBallChapter, onBack: () -> Unit) {
    RulebookBackButton("ALL CHAPTERS", onBack)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(chapter.title, color = RulebookText, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text(chapter.summary, color = RulebookMuted, fontSize = 10.sp)
    }
    chapter.rules.forEach { rule -> RuleCard(rule = rule) }
}

@Composable
private fun DifferenceList(onBack: () -> Unit, onOpenChapter: (String) -> Unit) {
    RulebookBackButton("ALL CHAPTERS", onBack)
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF241D08),
        border = BorderStroke(1.dp, RulebookGold)
    ) {
        Text(
            "These rules differ from or are absent in the separately sourced 2015 Blackball rulebook, or match its uploaded SHA-256 hash but not its stated date. They are the rules that must not be described as Blackball.",
            modifier = Modifier.padding(12.dp),
            color = RulebookText,
            fontSize = 10.sp,
            lineHeight = 15.sp
        )
    }
    // Each hit from `differences()` carries its rule and the id and title of its chapter. The
    // button sends the id upward, and the parent turns it into an open chapter.
    RealEightBallRulebook.differences().forEach { hit ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            RuleCard(rule = hit.rule)
            OutlinedButton(
                onClick = { onOpenChapter(hit.chapterId) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = RulebookGreen),
                border = BorderStroke(1.dp, RulebookBorder)
            ) { Text("OPEN ${hit.chapterTitle}", fontSize = 8.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * `results` is computed by the caller from `query`, so the two stay in step. `query` is used here
 * only to echo the query in the empty-state message.
 */
@Composable
private fun SearchResults(
    query: String,
    results: List<RealEightBallSearchHit>,
    onClear: () -> Unit,
    onOpenChapter: (String) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        // Adds a plural "S" unless the count is exactly one. For example, 0 gives "0 RESULTS", 1
        // gives "1 RESULT" and 3 gives "3 RESULTS".
        Text("${results.size} RESULT${if (results.size == 1) "" else "S"}", color = RulebookGreen, fontSize = 11.sp, fontWeight = FontWeight.Black)
        OutlinedButton(
            onClick = onClear,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = RulebookText),
            border = BorderStroke(1.dp, RulebookBorder)
        ) { Text("CLEAR", fontSize = 8.sp, fontWeight = FontWeight.Bold) }
    }
    // An empty result list still keeps the count row and the clear button above, so the user can
    // reset the search from this view.
    if (results.isEmpty()) {
        Surface(shape = RoundedCornerShape(10.dp), color = RulebookPanel, border = BorderStroke(1.dp, RulebookBorder)) {
            Text(
                "No rule matched \"$query\". Try fewer words, such as break, scratch, 8-ball, foul, coaching or Nationals.",
                modifier = Modifier.padding(14.dp),
                color = RulebookMuted,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
    } else {
        // Each hit shows its chapter title above the card, because results from different chapters
        // are mixed in one list.
        results.forEach { hit ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(hit.chapterTitle, color = RulebookMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                RuleCard(rule = hit.rule)
                OutlinedButton(
                    onClick = { onOpenChapter(hit.chapterId) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = RulebookGreen),
                    border = BorderStroke(1.dp, RulebookBorder)
                ) { Text("OPEN CHAPTER", fontSize = 8.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/**
 * Shared by the chapter view and the differences view. The label is prefixed with a single angle
 * quote to mark it as a back action.
 */
@Composable
private fun RulebookBackButton(label: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = RulebookGreen),
        border = BorderStroke(1.dp, RulebookBorder)
    ) { Text("‹  $label", fontSize = 10.sp, fontWeight = FontWeight.Black) }
}

/**
 * `realDifference` switches the container, the border and the title colour to the gold variant and
 * adds a badge. All other rules use the raised panel and green title.
 */
@Composable
private fun RuleCard(rule: RealEightBallRule) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (rule.realDifference) Color(0xFF211B08) else RulebookRaised
        ),
        border = BorderStroke(1.dp, if (rule.realDifference) RulebookGold else RulebookBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // `weight(1f)` lets the title take the space left over after the badge and wrap
                // inside it, so a long title cannot push the badge out of the row.
                Text(
                    "${rule.number}  ${rule.title.uppercase()}",
                    modifier = Modifier.weight(1f),
                    color = if (rule.realDifference) RulebookGold else RulebookGreen,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black
                )
                if (rule.realDifference) {
                    // `RoundedCornerShape(50)` is a percentage, which rounds the badge ends into a
                    // pill.
                    Surface(shape = RoundedCornerShape(50), color = RulebookGold) {
                        Text("DIFFERS FROM BLA", modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp), color = Color(0xFF151000), fontSize = 7.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
            Text(rule.text, color = RulebookText, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * The panel, raised and border colours are private to this file. The green, gold, text and muted
 * colours are internal, so other files in the module can use them.
 */
private val RulebookPanel = Color(0xFF0D1711)
private val RulebookRaised = Color(0xFF132019)
private val RulebookBorder = Color(0xFF294333)
internal val RulebookGreen = Color(0xFF4ED875)
internal val RulebookGold = Color(0xFFF2C84A)
internal val RulebookText = Color(0xFFF5F8F6)
internal val RulebookMuted = Color(0xFFA6B3AA)
