/*
 * Passes the raw unlock input to the auto-unlock manager and returns its verification result
 * unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.billing.UnlockVerificationResult

internal suspend fun InspectionViewModel.verifyAndUnlockProResult(rawInput: String): UnlockVerificationResult {
    return autoUnlockManager.verifyAndUnlock(rawInput)
}
