/*
 * Completion callback that unregisters the stream-state observer from the preview view whatever
 * the cause, including cancellation.
 */
package com.example.ui.screens

import androidx.camera.view.PreviewView

private class RemoveStreamObserver(private val previewView: PreviewView, private val observer: StreamingObserver) :
  Function1<Throwable?, Unit> {
  override fun invoke(cause: Throwable?) {
    previewView.previewStreamState.removeObserver(observer)
  }
}
