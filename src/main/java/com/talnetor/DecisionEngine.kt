package com.talnetor

object DecisionEngine {
    /**
     * The when is exhaustive over the enum, so a new risk level will not compile until it gets a
     * branch here.
     */
    fun decide(risk: CopyrightRiskResult): DecisionResult = when (risk.riskLevel) {
        CopyrightRiskLevel.SAFE -> DecisionResult(StreamAction.CONTINUE_STREAMING, "Streaming Normally", "Speech is dominant. No significant music detected.")
        CopyrightRiskLevel.POSSIBLE_MUSIC -> DecisionResult(StreamAction.WARN_USER, "Possible Music", "Background music is increasing. Continue monitoring.")
        CopyrightRiskLevel.HIGH_RISK -> DecisionResult(StreamAction.REDUCE_BACKGROUND_AUDIO, "Copyright Risk", "Strong music detected. Background audio should be reduced.")
    }
}
