// Stand-in for the host's backported collections (jetbrains.mps.internal.collections.runtime.backports).
package jetbrains.mps.internal.collections.runtime.backports

class LinkedList<T> : java.util.LinkedList<T>()
