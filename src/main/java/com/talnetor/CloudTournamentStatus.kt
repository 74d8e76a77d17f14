/*
 * Lists the stages a tournament's status can take, from DRAFT through ARCHIVED.
 */
package com.talnetor

enum class CloudTournamentStatus { DRAFT, REGISTRATION_OPEN, CHECK_IN, LIVE, COMPLETE, ARCHIVED }
