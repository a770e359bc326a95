/*
 * Suspends to ask the view model's auto-unlock manager whether lifetime pro is unlocked for this
 * uid and email.
 */
package com.example.ui.viewmodel

class LocallyUnlockedForUserTask(
    private val viewModel: InspectionViewModel,
    private val uid: String,
    private val userEmail: String,
) {

    suspend fun run(): Boolean {
        return viewModel.autoUnlockManager.isLifetimeProUnlocked(uid, userEmail)
    }
}
