// Stand-in for Cloud Firestore (not served): a small in-memory document store, one per process, that
// answers through Tasks. Documents are Gson JSON objects; set and toObject map objects with Gson.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonObject

private val gson = Gson()

class FirebaseFirestore {
    private val collections = HashMap<String, LinkedHashMap<String, JsonObject>>()

    fun collection(path: String) = CollectionReference(collections.getOrPut(path) { LinkedHashMap() })

    /** Empties the store. */
    fun clearPersistence(): Task<Void> {
        // Real clearPersistence clears only the local cache and fails while the instance is
        // running; here it wipes the whole store at any time.
        collections.clear()
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
        internal val documents: LinkedHashMap<String, JsonObject>,
        private val matches: (JsonObject) -> Boolean = { true },
        private val max: Int = Int.MAX_VALUE
) {
    fun whereEqualTo(field: String, value: Any?) =
            Query(documents, { matches(it) && it.get(field) == gson.toJsonTree(value) }, max)

    fun limit(limit: Long) = Query(documents, matches, limit.toInt())

    // Results return at once in insertion order, filtered and then cut to the limit; real
    // Firestore without orderBy orders by document id.
    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(documents.entries.filter { matches(it.value) }
            .take(max).map { DocumentSnapshot(it.value.deepCopy()) }))
}

class CollectionReference internal constructor(documents: LinkedHashMap<String, JsonObject>) : Query(documents) {
    fun document(id: String) = DocumentReference(documents, id)
}

class DocumentReference internal constructor(private val documents: LinkedHashMap<String, JsonObject>, private val id: String) {
    fun set(data: Any): Task<Void> {
        documents[id] = gson.toJsonTree(data).asJsonObject
        return Tasks.forResult(null)
    }

    /** Fails, as Firestore does, when the document does not exist. */
    fun update(data: Map<String, Any>): Task<Void> {
        val document = documents[id] ?: return Tasks.forException(Exception("NOT_FOUND: no document to update: $id"))
        data.forEach { (field, value) -> document.add(field, gson.toJsonTree(value)) }
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any) = update(mapOf(field to value))
}

class QuerySnapshot(val documents: List<DocumentSnapshot>) {
    val isEmpty get() = documents.isEmpty()
}

class DocumentSnapshot(private val data: JsonObject) {
    fun getString(field: String): String? = data.get(field)?.takeUnless { it.isJsonNull }?.asString

    fun getLong(field: String): Long? = data.get(field)?.takeUnless { it.isJsonNull }?.asLong

    fun <T> toObject(valueType: Class<T>): T? = gson.fromJson(data, valueType)
}
