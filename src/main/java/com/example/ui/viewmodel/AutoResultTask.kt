/*
 * Runs one suspending verify-and-unlock check for a single email through the view model's
 * auto-unlock manager.
 */
package com.example.ui.viewmodel

import com.example.data.billing.UnlockVerificationResult

class AutoResultTask(
    private val viewModel: InspectionViewModel,
    private val cleanEmail: String,
) {

    suspend fun run(): UnlockVerificationResult {
        return viewModel.autoUnlockManager.verifyAndUnlock(cleanEmail)
    }
}
