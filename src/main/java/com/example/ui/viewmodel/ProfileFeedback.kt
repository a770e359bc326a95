/*
 * Holds a user-facing message plus a flag marking it as an error.
 */
package com.example.ui.viewmodel

data class ProfileFeedback(val message: String, val isError: Boolean)
