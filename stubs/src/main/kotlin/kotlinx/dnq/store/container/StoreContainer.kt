// Stand-in for the entity DSL's store container: the in-memory store is the only one.
package kotlinx.dnq.store.container

interface StoreContainer
