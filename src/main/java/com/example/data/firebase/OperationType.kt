/*
 * Kinds of Firestore operation, each carrying the lowercase name written into error logs.
 */
package com.example.data.firebase

enum class OperationType(val wireName: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    LIST("list"),
    GET("get"),
    WRITE("write")
}
