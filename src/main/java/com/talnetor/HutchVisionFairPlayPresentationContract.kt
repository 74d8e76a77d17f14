/*
 * Turns a verification result and measured evidence into the display strings of a
 * HutchVisionFairPlayPresentation. The status picks the badge and the headline. Percentages are
 * clamped to 0..100 and the interruption count to at least zero before formatting. For example, a
 * streamedPercent of 130 shows as 100%, and -2 interruptions show as NONE.
 */
package com.talnetor

object HutchVisionFairPlayPresentationContract {
    /**
     * The build is stateless and has no side effects. Its when expressions list every status with
     * no else branch, so adding a status breaks compilation until the badge and headline have text
     * for it.
     */
    fun build(
        verification: HutchVisionVerificationResult,
        evidence: HutchVisionMeasuredEvidence
    ): HutchVisionFairPlayPresentation =
        HutchVisionFairPlayPresentation(
            badge = when (verification.status) {
                HutchVisionVerificationStatus.VISION_VERIFIED -> "VISION VERIFIED"
                HutchVisionVerificationStatus.PARTIAL -> "PARTIAL VISION EVIDENCE"
                HutchVisionVerificationStatus.NOT_VERIFIED -> "NOT VISION VERIFIED"
            },
            headline = when (verification.status) {
                HutchVisionVerificationStatus.VISION_VERIFIED ->
                    "PLAY YOUR BEST. PROVE YOUR GAME."
                HutchVisionVerificationStatus.PARTIAL ->
                    "SOME VERIFIED COVERAGE • MORE EVIDENCE NEEDED"
                HutchVisionVerificationStatus.NOT_VERIFIED ->
                    "MORE MEASURED COVERAGE IS NEEDED"
            },
            detail = verification.reason,
            confidenceLabel =
                "BHR CONFIDENCE • ${verification.confidencePercent.coerceIn(0, 100)}%",
            streamedLabel =
                "STREAM COVERAGE • ${verification.streamedPercent.coerceIn(0, 100)}%",
            cameraCoverageLabel =
                "VIDEO PIPELINE COVERAGE • ${evidence.cameraCoveragePercent.coerceIn(0, 100)}%",
            interruptionLabel = evidence.unexplainedInterruptions.coerceAtLeast(0).let { count ->
                if (count == 0) "UNEXPECTED INTERRUPTIONS • NONE"
                else "UNEXPECTED INTERRUPTIONS • $count"
            },
            verified = verification.status == HutchVisionVerificationStatus.VISION_VERIFIED
        )
}
