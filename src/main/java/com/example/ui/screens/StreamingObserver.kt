/*
 * Watches the preview stream state and resumes a suspended waiter once the preview returns to
 * streaming. Any non-STREAMING value sets the shared flag, so a STREAMING value seen first is
 * ignored. The observer removes itself before resuming, and the isActive check keeps it from
 * resuming a cancelled continuation.
 */
package com.example.ui.screens

import androidx.camera.view.PreviewView
import androidx.lifecycle.Observer
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class StreamingObserver(
  private val sawIdle: Ref.BooleanRef,
  private val continuation: CancellableContinuation<Unit>,
  private val previewView: PreviewView,
) : Observer<PreviewView.StreamState> {
  // Resumes only on a STREAMING state that follows a non-streaming one.
  override fun onChanged(value: PreviewView.StreamState) {
    if (value != PreviewView.StreamState.STREAMING) sawIdle.element = true
    else if (sawIdle.element && continuation.isActive) {
      previewView.previewStreamState.removeObserver(this)
      continuation.resume(Unit)
    }
  }
}
