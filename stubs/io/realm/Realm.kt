// Stand-in for Realm (its native library does not load on a desktop JVM): a small in-memory store
// whose queries really filter, count and find, and whose results emit again on every change.
package io.realm

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

class Realm private constructor(private val store: Store) : Closeable {

    internal class Store {
        val objects = mutableMapOf<Class<*>, MutableList<Any>>()
        val listeners = CopyOnWriteArrayList<() -> Unit>()
        var openCount = 0

        @Synchronized
        fun <T> all(cls: Class<T>): List<T> = objects[cls].orEmpty().map { cls.cast(it) }

        fun changed() = listeners.forEach { it() }
    }

    private var closed = false

    fun <T : Any> where(cls: Class<T>): RealmQuery<T> = RealmQuery(this, cls)

    internal fun <T> all(cls: Class<T>): List<T> = store.all(cls)

    internal val isOpen: Boolean get() = store.openCount > 0

    internal fun addListener(listener: () -> Unit) = store.listeners.add(listener)

    internal fun removeListener(listener: () -> Unit) = store.listeners.remove(listener)

    /** Runs block as one change; subscribers hear of it once, after it. */
    fun executeTransaction(block: (Realm) -> Unit) {
        synchronized(store) { block(this) }
        store.changed()
    }

    /**
     * No write transaction is needed here; Realm throws IllegalStateException when insert runs
     * outside one.
     */
    fun <T : Any> insert(obj: T): T {
        synchronized(store) { store.objects.getOrPut(obj.javaClass) { mutableListOf() }.add(obj) }
        return obj
    }

    fun delete(obj: Any) {
        synchronized(store) { store.objects[obj.javaClass]?.removeIf { it === obj } }
    }

    fun deleteAll() {
        synchronized(store) { store.objects.clear() }
    }

    override fun close() {
        if (!closed) {
            closed = true
            synchronized(store) { store.openCount-- }
        }
    }

    companion object {
        private val stores = mutableMapOf<String, Store>()

        @Synchronized
        fun getInstance(name: String): Realm {
            val store = stores.getOrPut(name) { Store() }
            synchronized(store) { store.openCount++ }
            return Realm(store)
        }
    }
}

class RealmQuery<T : Any>(private val realm: Realm, private val cls: Class<T>) {
    private val conditions = mutableListOf<(T) -> Boolean>()

    fun equalTo(field: String, value: Any?): RealmQuery<T> = apply { conditions.add { same(read(it, field), value) } }

    fun notEqualTo(field: String, value: Any?): RealmQuery<T> = apply { conditions.add { !same(read(it, field), value) } }

    fun between(field: String, from: Int, to: Int): RealmQuery<T> = apply {
        conditions.add { (read(it, field) as Number).toLong() in from.toLong()..to.toLong() }
    }

    /**
     * The list is a snapshot taken now; Realm's RealmResults update themselves as the data
     * changes.
     */
    fun findAll(): RealmResults<T> = RealmResults(realm, this, realm.all(cls).filter { o -> conditions.all { it(o) } })

    /**
     * Runs the query at once on this thread, unlike Realm, which loads it in the background.
     */
    fun findAllAsync(): RealmResults<T> = findAll()

    fun findFirst(): T? = findAll().firstOrNull()

    fun count(): Long = findAll().size.toLong()

    private fun same(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    private fun read(obj: Any, field: String): Any? {
        var c: Class<*>? = obj.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == field }?.let { it.isAccessible = true; return it.get(obj) }
            c = c.superclass
        }
        throw IllegalArgumentException("No field $field in ${obj.javaClass.simpleName}")
    }
}

class RealmResults<T : Any> internal constructor(
    private val realm: Realm,
    private val query: RealmQuery<T>,
    items: List<T>
) : List<T> by items {

    val isLoaded: Boolean get() = true

    val isValid: Boolean get() = realm.isOpen

    /** Emits these results, then the query's results again after every change to the store, on the subscribing looper. */
    fun asFlowable(): Flowable<RealmResults<T>> = Flowable.create({ emitter ->
        val looper = android.os.Looper.myLooper()
        val listener: () -> Unit = {
            if (looper == null || looper.isCurrentThread) emitter.onNext(query.findAll())
            else android.os.Handler(looper).post { emitter.onNext(query.findAll()) }
        }
        realm.addListener(listener)
        emitter.setCancellable { realm.removeListener(listener) }
        emitter.onNext(this)
    }, BackpressureStrategy.LATEST)
}
