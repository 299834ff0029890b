/*
 * Manages a growable array of d_2 entries under this object's lock: b() hands one out and f()
 * gives it back. Entries are created lazily through d(), and g() exposes the array itself. The
 * continuations produced when an entry is given back are resumed only after the lock is released.
 */
package j6

import kotlin.coroutines.resume

abstract class b_2 {

    /**
     * Creates an empty slot array of the given size.
     */
    protected abstract fun e(size: Int): Array<d_2<*>?>

    /**
     * Creates a new slot.
     */
    protected abstract fun d(): d_2<*>

    private var a: Array<d_2<*>?>? = null
    private var b: Int = 0
    private var c: Int = 0

    protected fun b(): d_2<*> {
        synchronized(this) {
            // ensure array is ready.
            var arr = a
            if (arr == null) {
                arr = e(2)
                a = arr
            } else if (b >= arr.size) {
                // Capacity doubles once the in-use count reaches the array length. For example, b
                // = 2 with size 2 gives size 4, and copyOf pads the new tail with null.
                arr = arr.copyOf(arr.size * 2)
                a = arr
            }

            var index = c
            while (true) {
                // ensure slot is ready
                var slot = arr[index]

                if (slot == null) {
                    slot = d()
                    arr[index] = slot
                }

                // move cursor forward
                index++
                if (index >= arr.size) index = 0

                if ((slot as d_2<Any>).a(this)) {
                    c = index
                    b++
                    return slot
                }
            }
        }
    }

    protected fun f(slot: d_2<*>) {
        synchronized(this) {
            b--
            if (b == 0) {
                c = 0
            }
            (slot as d_2<Any>).b(this)
        }.forEach {
            it?.resume(Unit)
        }
    }

    protected fun g(): Array<d_2<*>?>? =  a
}
