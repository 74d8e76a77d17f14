/*
 * The two inquiry kinds, carried as type by both input and record.
 */
package com.talnetor

enum class CreatorInquiryType { BOOKING, SPONSOR }
