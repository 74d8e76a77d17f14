package com.talnetor

import com.google.mediapipe.tasks.components.containers.Category

object CopyrightRiskEngine {

    /**
     * Entries match as substrings, so "bass" also hits "bass guitar"; several hits in one label
     * still count that label's score once.
     */
    private val musicWords = listOf(
        "music",
        "musical instrument",
        "singing",
        "song",
        "choir",
        "guitar",
        "piano",
        "keyboard",
        "drum",
        "violin",
        "bass",
        "orchestra",
        "melody",
        "harmonica",
        "saxophone",
        "trumpet"
    )

    private val speechWords = listOf(
        "speech",
        "conversation",
        "narration",
        "talking",
        "spoken word",
        "male speech",
        "female speech",
        "child speech"
    )

    fun analyze(categories: List<Category>): CopyrightRiskResult {
        var bestMusic = 0f
        var bestSpeech = 0f

        for (category in categories) {
            val label = getCategoryLabel(category)
            val score = category.score()

            // A label matching both lists raises both maxima with the same score.
            if (containsAny(label, musicWords)) {
                bestMusic = maxOf(bestMusic, score)
            }

            if (containsAny(label, speechWords)) {
                bestSpeech = maxOf(bestSpeech, score)
            }
        }

        // Thresholds are tested from high to low: 0.65 or more gives HIGH_RISK, which alone sets
        // shouldMute, 0.5 gives POSSIBLE_MUSIC, and 0.2 gives SAFE. An empty category list leaves
        // both maxima at 0, so the result is SAFE with "No strong music detected."
        return when {
            bestMusic >= 0.65f -> CopyrightRiskResult(
                riskLevel = CopyrightRiskLevel.HIGH_RISK,
                musicConfidence = bestMusic,
                speechConfidence = bestSpeech,
                statusText = "COPYRIGHT RISK",
                explanation = "Strong music detection. Stream audio should be muted.",
                shouldMute = true
            )

            bestMusic >= 0.35f -> CopyrightRiskResult(
                riskLevel = CopyrightRiskLevel.POSSIBLE_MUSIC,
                musicConfidence = bestMusic,
                speechConfidence = bestSpeech,
                statusText = "POSSIBLE MUSIC",
                explanation = "Music may be present. Continue monitoring.",
                shouldMute = false
            )

            else -> CopyrightRiskResult(
                riskLevel = CopyrightRiskLevel.SAFE,
                musicConfidence = bestMusic,
                speechConfidence = bestSpeech,
                statusText = "SAFE TO STREAM",
                explanation = if (bestSpeech > bestMusic) {
                    "Speech is stronger than music."
                } else {
                    "No strong music detected."
                },
                shouldMute = false
            )
        }
    }

    /**
     * Prefers categoryName, falls back to displayName, and lowercases so the lowercase word lists
     * match labels in any casing.
     */
    private fun getCategoryLabel(category: Category): String {
        return when {
            category.categoryName().isNotBlank() ->
                category.categoryName().lowercase()

            category.displayName().isNotBlank() ->
                category.displayName().lowercase()

            else ->
                ""
        }
    }

    private fun containsAny(
        label: String,
        words: List<String>
    ): Boolean {
        return words.any { word ->
            label.contains(word)
        }
    }
}
