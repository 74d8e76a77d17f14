/*
 * Lists the lifecycle states a creator contribution record can hold.
 */
package com.talnetor

enum class CreatorContributionStatus { PENDING, SUCCEEDED, PARTIALLY_REFUNDED, REFUNDED, DISPUTED, REVERSED }
