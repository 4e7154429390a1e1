// Stand-in for the app's script runtime, io.dcloud.uts, which no registry serves: only the members
// the module calls, written from its callers.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSError(message: String) : Exception(message)

// A promise: the executor runs at once and the first resolve or reject settles it.
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    internal val result = CompletableDeferred<T>()

    init {
        try {
            executor({ result.complete(it) }, ::rejectWith)
        } catch (e: Throwable) {
            rejectWith(e)
        }
    }

    private fun rejectWith(reason: Any?) {
        result.completeExceptionally(reason as? Throwable ?: UTSError(reason.toString()))
    }
}

// Awaiting the result gives the resolved value or throws the rejection.
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = result

open class Map<K, V> {
    private val entries = LinkedHashMap<K, V>()

    val size: Number get() = entries.size

    fun has(key: K): Boolean = entries.containsKey(key)

    fun get(key: K): V? = entries[key]

    fun set(key: K, value: V): Map<K, V> {
        entries[key] = value
        return this
    }

    fun clear() = entries.clear()
}

object Math {
    fun max(a: Number, b: Number): Number = kotlin.math.max(a.toDouble(), b.toDouble())

    fun min(a: Number, b: Number): Number = kotlin.math.min(a.toDouble(), b.toDouble())
}
