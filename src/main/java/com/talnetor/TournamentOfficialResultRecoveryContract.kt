/*
 * Reduces a receipt and an error to one status line. A non-blank error wins, then a missing
 * receipt, then the receipt's replay flag.
 */
package com.talnetor

object TournamentOfficialResultRecoveryContract {
    fun outcomeMessage(
        receipt: TournamentOfficialResultSyncReceipt?,
        error: String?
    ): String {
        val cleanError = error?.trim().orEmpty()
        return when {
            cleanError.isNotBlank() -> "PLAYER CREDIT RETRY NEEDED • $cleanError"
            receipt == null -> "PLAYER CREDIT RETRY NEEDED • RECEIPT MISSING"
            receipt.idempotentReplay -> "PLAYER CREDIT VERIFIED • ALREADY PROCESSED • NO DUPLICATE CREDIT"
            else -> "PLAYER CREDIT SYNCED • BHR • MATCH HISTORY • PASSPORT"
        }
    }
}
