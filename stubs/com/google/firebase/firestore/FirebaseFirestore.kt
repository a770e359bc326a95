/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry serves
 * here. It holds only the members the app calls. Each named database is an in-memory document
 * store shared by the whole process; writes are applied at once (this store acts as the server,
 * so server timestamps get the local clock) and tell the snapshot listeners of the document.
 * Nothing is seeded: every collection, `pro_users` included, starts empty.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** One database: documents by path (`collection/id`) and the listeners of each path. */
class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = HashMap<String, MutableList<(DocumentSnapshot) -> Unit>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun read(path: String): DocumentSnapshot =
        synchronized(this) { DocumentSnapshot(DocumentReference(this, path), documents[path]) }

    /** Applies [change] to the stored fields (null when missing) and tells the listeners. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>) {
        synchronized(this) {
            documents[path] = change(documents[path]).mapValues { (_, v) -> if (v is FieldValue) Timestamp.now() else v }
            val snapshot = read(path)
            listeners[path]?.forEach { it(snapshot) }
        }
    }

    internal fun query(collectionPath: String, filters: List<Pair<String, Any?>>, limit: Long): QuerySnapshot =
        synchronized(this) {
            val prefix = "$collectionPath/"
            val matches = documents.keys
                .filter { it.startsWith(prefix) && '/' !in it.substring(prefix.length) }
                .sorted()
                .map(::read)
                .filter { doc -> filters.all { (field, value) -> doc.data!![field] == value } }
            QuerySnapshot(matches.take(limit.toInt()))
        }

    /** Registers [listener] and tells it the document's current state at once. */
    internal fun listen(path: String, listener: (DocumentSnapshot) -> Unit): () -> Unit {
        synchronized(this) {
            listeners.getOrPut(path) { mutableListOf() } += listener
            listener(read(path))
        }
        return { synchronized(this) { listeners[path]?.remove(listener) } }
    }

    companion object {
        private val databases = HashMap<String, FirebaseFirestore>()

        /** The process-wide store of the named database. */
        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore =
            synchronized(databases) { databases.getOrPut(database) { FirebaseFirestore() } }
    }
}

/** A read of the documents of one collection, narrowed by equality filters and a limit. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>>,
    private val limit: Long,
) {
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to value), limit)

    fun limit(limit: Long): Query = Query(firestore, collectionPath, filters, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.query(collectionPath, filters, limit))
}

/** A collection: a query over all its documents, and the way to one of them. */
class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList(), Int.MAX_VALUE.toLong()) {
    fun document(documentPath: String): DocumentReference {
        require(documentPath.isNotEmpty()) { "Document path must not be empty" }
        return DocumentReference(firestore, "$collectionPath/$documentPath")
    }
}

/** One document path; reads and writes go to the database's store. */
class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(path))

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void?> {
        firestore.write(path) { data }
        return Tasks.forResult(null)
    }

    /** Changes the given fields; fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void?> {
        if (!firestore.read(path).exists()) {
            return Tasks.forException(
                FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND),
            )
        }
        firestore.write(path) { old -> old.orEmpty() + data }
        return Tasks.forResult(null)
    }
}

/** The document now, then again after each write to it, until the collector stops. */
fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = callbackFlow {
    val stop = firestore.listen(path) { trySend(it) }
    awaitClose(stop)
}

/** The documents a query matched, ordered by document id. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}
