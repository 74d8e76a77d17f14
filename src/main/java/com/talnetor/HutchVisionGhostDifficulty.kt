/*
 * Four difficulty levels a ghost config carries alongside its discipline.
 */
package com.talnetor

enum class HutchVisionGhostDifficulty { BEGINNER, STANDARD, ADVANCED, PRO }
