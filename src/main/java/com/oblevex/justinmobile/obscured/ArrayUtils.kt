/*
 * Generic array helpers. concat, prepend and append build new, larger arrays with Arrays.copyOf,
 * which keeps the input's runtime element type. rotate shifts an existing array by one slot in
 * place and returns that same instance.
 */
package com.oblevex.justinmobile.obscured

import java.util.Arrays

internal object ArrayUtils {
    @JvmStatic
    fun <T> concat(first: Array<T>, second: Array<T>): Array<T> {
        val result = Arrays.copyOf(first, first.size + second.size)
        System.arraycopy(second, 0, result, first.size, second.size)
        return result
    }

    private fun <T> rotateRight(arr: Array<T>): Array<T> {
        val last = arr[arr.size-1]
        // arraycopy handles overlapping ranges as if through a temporary copy, so shifting right
        // by one gives [a,b,c] → [c,a,b].
        System.arraycopy(arr, 0, arr, 1, arr.size-1)
        arr[0] = last
        return arr
    }

    @JvmStatic
    fun <T> prepend(first: T, second: Array<T>): Array<T> {
        val newSize = second.size+1
        // The copy's slots are shifted right by one before the new head is set: prepend(x, [a,b])
        // gives [x,a,b].
        return Arrays.copyOf(second, newSize).also { System.arraycopy(second, 0, it, 1, second.size); it[0] = first }
    }

    @JvmStatic
    fun <T> append(first: Array<T>, second: T): Array<T> {
        val newSize = first.size+1
        return Arrays.copyOf(first, newSize).also { it[newSize-1] = second }
    }

    // Rotates the array in place by one position
    @JvmStatic
    fun <T> rotate(arr: Array<T>, direction: RotationDirection): Array<T>? {
        // An empty array gives null, and a single element is returned unchanged.
        if (arr.isEmpty())
            return null

        if (arr.size == 1)
            return arr
        return if(direction == RotationDirection.LEFT) rotateLeft(arr) else rotateRight(arr)
    }

    private fun <T> rotateLeft(arr: Array<T>): Array<T> {
        val first = arr[0]
        // Shifts left by one: [a,b,c] → [b,c,a].
        System.arraycopy(arr, 1, arr, 0, arr.size-1)
        arr[arr.size-1] = first
        return arr
    }

    enum class RotationDirection {
        LEFT, RIGHT
    }
}
