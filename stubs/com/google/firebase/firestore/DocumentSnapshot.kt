/*
 * Stand-in for the snapshot, value and error types of Cloud Firestore
 * (com.google.firebase:firebase-firestore), which no registry serves here. Only the members the
 * app calls; snapshots are copies of the in-memory store kept by FirebaseFirestore.kt.
 */
package com.google.firebase.firestore

import com.google.firebase.FirebaseException
import java.lang.reflect.Modifier

/** A document's fields at one moment; [data] is null when the document does not exist. */
class DocumentSnapshot internal constructor(val reference: DocumentReference, internal val data: Map<String, Any?>?) {

    /** How pending server timestamps read; this store resolves them on write, so none are pending. */
    enum class ServerTimestampBehavior { ESTIMATE }

    fun exists(): Boolean = data != null

    fun getString(field: String): String? = data?.get(field) as String?

    /**
     * Builds [valueType] through its no-arg constructor (a Kotlin class whose parameters all have
     * defaults) and sets each field from the stored value of the same name; the @DocumentId field
     * gets the document id. Stored fields the class lacks are skipped. Null when missing.
     */
    fun <T> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? {
        val fields = data ?: return null
        val target = valueType.getDeclaredConstructor().newInstance()
        for (field in valueType.declaredFields) {
            if (Modifier.isStatic(field.modifiers)) continue
            val value = when {
                field.isAnnotationPresent(DocumentId::class.java) -> reference.id
                field.name in fields -> fields[field.name]
                else -> continue
            }
            field.isAccessible = true
            field.set(target, convert(value, field.type, field.name))
        }
        return target
    }

    private fun convert(value: Any?, type: Class<*>, name: String): Any? = when {
        value == null && type.isPrimitive -> throw RuntimeException("Field '$name' is null")
        value is Number && (type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType) -> value.toLong()
        value is Number && (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) -> value.toInt()
        value is Number && (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) -> value.toDouble()
        value == null || type.isPrimitive || type.isInstance(value) -> value
        else -> throw RuntimeException("Field '$name' holds a ${value.javaClass.name}, not a ${type.name}")
    }
}

/** Sentinel values for writes; the store replaces them when it applies the write. */
class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        /** Stored as the write's time. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

/** A failed Firestore call, with its [code]. */
class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED, UNAVAILABLE }
}

/** Marks the field that receives the document id in [DocumentSnapshot.toObject]. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

/** Marks a timestamp field the server fills; values arrive as stored Timestamps. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

/** Marks a class whose mapping skips stored fields it lacks (this mapping always does). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
