// Stand-in for the host's serializer of entity id lists (jetbrains.charisma.misc): one 8-byte local id after another.
package jetbrains.charisma.misc

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream

object EntityIdsSerializer {
    /** The next id of the stream; -1 at its end or when there is no stream. */
    @JvmStatic fun deserializeId(stream: InputStream?): Long = try {
        stream?.let { DataInputStream(it).readLong() } ?: -1L
    } catch (e: EOFException) {
        -1L
    }
}
