/*
 * Adds hasProAccess, true only for PRO; JvmName fixes the Java-facing class name.
 */
@file:JvmName("ProEntitlementKt")

package com.talnetor

internal val ProEntitlement.hasProAccess: Boolean
    get() = this == ProEntitlement.PRO
