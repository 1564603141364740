/*
 * Iterates an array front to back and turns an out-of-range read into NoSuchElementException.
 */
package app.kotlin

import java.util.NoSuchElementException

/**
 * Read-only iterator over the elements of [array].
 */
private class ArrayIterator<T>(private val array: Array<T>) : Iterator<T> {
    /**
     * Index of the next slot to read, from 0 to array.size.
     */
    private var index = 0

    override fun hasNext(): Boolean {
        return index < array.size
    }

    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the post-increment so index stays at array.size and hasNext stays false.
            index--
            throw NoSuchElementException(e.message)
        }
    }

}
