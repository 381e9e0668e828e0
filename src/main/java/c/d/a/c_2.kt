@file:JvmName("c_2")

package c.d.a

import java.util.Arrays

private val a = arrayOfNulls<Any>(0)

// Copies the collection into the given array, or into a new array of the same
// component type when the given one is too small; a shorter result is null-terminated
fun a(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }
    val iterator = collection.iterator()
    // The size can disagree with the iterator; an iterator that yields nothing is handled like an
    // empty collection.
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }
    @Suppress("UNCHECKED_CAST")
    var result: Array<Any?> = if (size <= array.size) array
    else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        val next = i + 1
        result[i] = iterator.next()
        if (next >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }
            // grow by about half, capped just below the maximum array size
            var newSize = (next * 3 + 1) ushr 1
            if (newSize <= next) {
                if (next >= 2147483645) {
                    throw OutOfMemoryError()
                }
                newSize = 2147483645
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            // Only the caller's own array, with room left over, gets the null marker; a grown
            // array is trimmed to the exact count instead.
            if (result === array) {
                array[next] = null
                return array
            }
            return Arrays.copyOf(result, next)
        }
        i = next
    }
}
