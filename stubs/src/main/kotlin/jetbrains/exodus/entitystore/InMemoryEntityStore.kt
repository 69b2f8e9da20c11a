// Stand-in for the host's persistent entity store: committed state in memory, one transaction per thread that
// keeps what it changed (original and working copies) until flush makes it visible to other transactions.
package jetbrains.exodus.entitystore

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class EntityState(
        val type: String,
        val props: MutableMap<String, Comparable<*>> = HashMap(),
        val blobs: MutableMap<String, ByteArray> = HashMap(),
        val links: MutableMap<String, LinkedHashSet<EntityId>> = HashMap()) {
    fun copy() = EntityState(type, HashMap(props), HashMap(blobs),
            links.mapValuesTo(HashMap()) { LinkedHashSet(it.value) })

    fun sameAs(o: EntityState) = props == o.props && links.filterValues { it.isNotEmpty() } == o.links.filterValues { it.isNotEmpty() } &&
            blobs.keys == o.blobs.keys && blobs.all { (k, v) -> v.contentEquals(o.blobs[k]) }
}

/** What the entity model above the store does on flush and delete (beforeFlush, listeners, delete policies). */
interface StoreHooks {
    fun beforeFlush(tx: StoreTransaction, entity: Entity) {}
    fun beforeDelete(tx: StoreTransaction, entity: Entity) {}
    fun flushed(tx: StoreTransaction, added: List<Entity>, updated: List<Pair<Entity, Entity>>) {}
    fun committed(updated: List<Pair<Entity, Entity>>) {}
}

object InMemoryEntityStore {
    private val typeNames = CopyOnWriteArrayList<String>()
    private val counters = ConcurrentHashMap<Int, AtomicLong>()
    internal val committed = ConcurrentSkipListMap<EntityId, EntityState>()
    private val commitLock = Any()
    private val current = ThreadLocal<StoreTransaction?>()
    @Volatile var hooks: StoreHooks = object : StoreHooks {}
    /** The query cancelling policies the host installs: asked before each entity a query reads; one that needs to cancels. */
    @Volatile var cancellingPolicies: Collection<QueryCancellingPolicy> = emptyList()

    @Synchronized fun typeId(type: String): Int = typeNames.indexOf(type).let { if (it >= 0) it else { typeNames.add(type); typeNames.size - 1 } }
    fun typeName(typeId: Int): String? = typeNames.getOrNull(typeId)
    internal fun newId(type: String): EntityId = typeId(type).let { EntityId(it, counters.getOrPut(it) { AtomicLong() }.getAndIncrement()) }

    val currentTransaction: StoreTransaction? get() = current.get()

    fun beginTransaction(): StoreTransaction = StoreTransaction(this, current.get()).also { current.set(it) }

    fun endTransaction(tx: StoreTransaction) { current.set(tx.outer) }

    /** Runs [block] in the thread's transaction, or in a new one that is flushed at the end. */
    fun <T> transactional(block: (StoreTransaction) -> T): T {
        current.get()?.let { return block(it) }
        val tx = beginTransaction()
        try {
            val result = block(tx)
            tx.flush()
            return result
        } finally {
            endTransaction(tx)
        }
    }

    /** Runs [block] in a new transaction of its own, flushed at the end. */
    fun <T> newTransactional(block: (StoreTransaction) -> T): T {
        val tx = beginTransaction()
        try {
            return block(tx).also { tx.flush() }
        } finally {
            endTransaction(tx)
        }
    }

    fun referrersOf(target: Entity) = referrers(target.id)

    fun entity(id: EntityId): Entity? = currentTransaction?.let { tx -> tx.read(id)?.let { StoreEntity(id, it.type) } }
            ?: committed[id]?.let { StoreEntity(id, it.type) }

    internal fun read(id: EntityId): EntityState? = current.get()?.read(id) ?: if (current.get()?.isDeleted(id) == true) null else committed[id]

    /** Every visible entity of one of [types], in id order; a [cancellable] query asks the cancelling policies. */
    fun all(types: Set<String>, cancellable: Boolean = true): Sequence<Entity> {
        val tx = current.get()
        val typeIds = types.map { typeId(it) }.toSet()
        val ids = sortedSetOf<EntityId>()
        committed.keys.filterTo(ids) { it.typeId in typeIds }
        tx?.allWorkingIds()?.filterTo(ids) { it.typeId in typeIds }
        // These policies are store-wide and are checked for every entity of every cancellable
        // query on any thread; in Xodus a cancelling policy is set per transaction with
        // setQueryCancellingPolicy.
        return ids.asSequence().mapNotNull { id ->
            if (cancellable) cancellingPolicies.forEach { if (it.needToCancel()) it.doCancel() }
            read(id)?.let { StoreEntity(id, it.type) }
        }
    }

    /** Entities whose [EntityState.links] point at [target]. */
    internal fun referrers(target: EntityId): List<Pair<Entity, String>> {
        val tx = current.get()
        val ids = LinkedHashSet(committed.keys)
        tx?.allWorkingIds()?.let { ids.addAll(it) }
        return ids.flatMap { id ->
            val s = read(id) ?: return@flatMap emptyList()
            s.links.filterValues { target in it }.keys.map { StoreEntity(id, s.type) to it }
        }
    }

    /**
     * Each written entity's whole state replaces the committed one, so the last transaction to
     * flush wins with no conflict check; in Xodus, flush instead fails and returns false when
     * another transaction has committed conflicting changes since this one began.
     */
    internal fun commit(tx: StoreTransaction) = synchronized(commitLock) {
        tx.deletedIds().forEach { committed.remove(it) }
        // an entity another transaction deleted meanwhile stays deleted
        tx.workingStates().forEach { (id, s) -> if (id in committed || tx.isNew(id)) committed[id] = s.copy() }
    }

    /** Empties the store (tests). */
    fun clear() = synchronized(commitLock) { committed.clear() }
}

class StoreTransaction internal constructor(val store: InMemoryEntityStore, internal val outer: StoreTransaction?) {
    private val originals = HashMap<EntityId, EntityState?>()
    private val working = LinkedHashMap<EntityId, EntityState>()
    private val deleted = LinkedHashSet<EntityId>()
    private val deletedStates = HashMap<EntityId, EntityState>()
    val afterCommit = CopyOnWriteArrayList<() -> Unit>()

    /**
     * An entity this transaction has not written is read from the live committed map, so commits
     * that other threads make after this transaction began show through; Xodus transactions read a
     * fixed snapshot taken when they begin.
     */
    internal fun read(id: EntityId): EntityState? = if (id in deleted) null else working[id] ?: store.committed[id]
    internal fun isDeleted(id: EntityId) = id in deleted
    fun stateOf(id: EntityId): EntityState? = read(id)
    internal fun allWorkingIds(): Set<EntityId> = working.keys - deleted
    internal fun deletedIds(): Set<EntityId> = deleted
    internal fun workingStates() = working.filterKeys { it !in deleted }

    internal fun write(id: EntityId): EntityState {
        check(id !in deleted) { "Entity $id is deleted" }
        return working.getOrPut(id) {
            val c = store.committed[id] ?: throw EntityRemovedInDatabaseException("?", id)
            originals[id] = c.copy()
            c.copy()
        }
    }

    fun newEntity(type: String): Entity {
        val id = store.newId(type)
        originals[id] = null
        working[id] = EntityState(type)
        return StoreEntity(id, type)
    }

    fun isNew(id: EntityId) = id in originals && originals[id] == null
    fun isRemoved(id: EntityId) = id in deleted
    fun original(id: EntityId): EntityState? = if (id in originals) originals[id] else store.committed[id] ?: deletedStates[id]
    fun isChanged(id: EntityId) = id in working

    fun delete(entity: Entity) {
        if (entity.id in deleted || read(entity.id) == null) return
        store.hooks.beforeDelete(this, entity)
        markDeleted(entity)
    }

    /** Removes the entity and every link to it, without the model's delete hooks. */
    fun markDeleted(entity: Entity) {
        if (entity.id in deleted) return
        val refs = store.referrers(entity.id)
        deletedStates[entity.id] = read(entity.id)!!
        if (entity.id !in originals) originals[entity.id] = store.committed[entity.id]
        deleted.add(entity.id)
        refs.forEach { (src, link) -> if (src.id !in deleted) write(src.id).links[link]?.remove(entity.id) }
    }

    fun flush() {
        val processed = HashSet<EntityId>()
        repeat(10) {
            val todo = (working.keys - deleted - processed).toList()
            if (todo.isEmpty()) return@repeat
            processed.addAll(todo)
            todo.forEach { id -> read(id)?.let { store.hooks.beforeFlush(this, StoreEntity(id, it.type)) } }
        }
        val added = working.keys.filter { it !in deleted && originals[it] == null }.map { StoreEntity(it, working[it]!!.type) }
        val updated = working.keys.filter { it !in deleted && originals[it] != null && !originals[it]!!.sameAs(working[it]!!) }
                .map { OldEntity(it, originals[it]!!) to StoreEntity(it, working[it]!!.type) }
        store.hooks.flushed(this, added, updated)
        store.commit(this)
        originals.clear(); working.clear(); deleted.clear(); deletedStates.clear()
        val after = afterCommit.toList()
        afterCommit.clear()
        store.hooks.committed(updated)
        after.forEach { it() }
    }
}

/** An entity as the current transaction of the calling thread sees it. */
open class StoreEntity(override val id: EntityId, override val type: String) : Entity {
    /**
     * With no transaction on the thread, reads here fall back to committed state and only writes
     * throw; Xodus entities need the thread's current transaction for reads as well.
     */
    protected open val state: EntityState
        get() = InMemoryEntityStore.read(id) ?: throw EntityRemovedInDatabaseException(type, id)
    private val tx: StoreTransaction
        get() = InMemoryEntityStore.currentTransaction ?: throw IllegalStateException("No transaction")
    private fun w() = tx.write(id)
    override val isNew: Boolean get() = InMemoryEntityStore.currentTransaction?.isNew(id) ?: false

    override fun getProperty(name: String) = state.props[name]
    override fun setProperty(name: String, value: Comparable<*>) = (w().props.put(name, value) != value)
    override fun deleteProperty(name: String) = w().props.remove(name) != null
    override fun getBlob(name: String): InputStream? = state.blobs[name]?.let { ByteArrayInputStream(it) }
    override fun setBlob(name: String, value: InputStream) { w().blobs[name] = value.readBytes() }
    override fun getBlobString(name: String) = state.blobs[name]?.toString(Charsets.UTF_8)
    override fun setBlobString(name: String, value: String) { w().blobs[name] = value.toByteArray(Charsets.UTF_8) }
    override fun deleteBlob(name: String) = w().blobs.remove(name) != null
    override fun getLink(name: String): Entity? = state.links[name]?.firstNotNullOfOrNull { InMemoryEntityStore.entity(it) }
    override fun setLink(name: String, target: Entity?): Boolean {
        w().links[name] = target?.let { linkedSetOf(it.id) } ?: LinkedHashSet()
        return true
    }
    override fun addLink(name: String, target: Entity) = w().links.getOrPut(name) { LinkedHashSet() }.add(target.id)
    override fun deleteLink(name: String, target: Entity) = w().links[name]?.remove(target.id) ?: false
    override fun deleteLinks(name: String) { w().links.remove(name) }
    override fun getLinks(name: String): EntityIterable = ListEntityIterable {
        (state.links[name]?.toList() ?: emptyList()).mapNotNull { InMemoryEntityStore.entity(it) }.iterator()
    }
    override fun getPropertyNames() = state.props.keys.toList()
    override fun getLinkNames() = state.links.filterValues { it.isNotEmpty() }.keys.toList()
    override fun delete(): Boolean { tx.delete(this); return true }

    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

/** The entity as it was before the current transaction changed it (the "old" side of an update). */
class OldEntity(id: EntityId, private val old: EntityState) : StoreEntity(id, old.type) {
    override val state get() = old
}
