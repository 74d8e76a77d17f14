/*
 * The four values an inquiry record's status can take; ordinals follow declaration order.
 */
package com.talnetor

enum class CreatorInquiryStatus { PENDING, ACCEPTED, DECLINED, WITHDRAWN }
