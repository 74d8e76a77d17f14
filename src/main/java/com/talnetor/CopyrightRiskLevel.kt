package com.talnetor

enum class CopyrightRiskLevel {
    SAFE,
    POSSIBLE_MUSIC,
    HIGH_RISK
}
