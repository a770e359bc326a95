/*
 * The phone's MediaStore under Robolectric, which has none: a plain stand-in (test code only) that
 * keeps each inserted item as a file. Register it with
 * Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY).
 */
package com.example.camera

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class FakeMediaStore : ContentProvider() {
    /** The published items and their contents. */
    val items = LinkedHashMap<Uri, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, items.size + 1L).also { items[it] = File.createTempFile("media", null) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(items.getValue(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = if (uri in items) 1 else 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (items.remove(uri) != null) 1 else 0
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
}
