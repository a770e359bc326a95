package com.example.data.billing

/**
 * Outcome of an unlock check; only Success carries an account, the others a message.
 */
sealed interface UnlockVerificationResult {
    data class Success(val unlockedAccount: String) : UnlockVerificationResult
    data class NotFound(val message: String) : UnlockVerificationResult
    data class AlreadyLinkedToAnotherDevice(val message: String) : UnlockVerificationResult
    data class InvalidInput(val message: String) : UnlockVerificationResult
    data class Error(val message: String) : UnlockVerificationResult
}
