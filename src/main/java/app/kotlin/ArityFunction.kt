/*
 * A function type that also exposes its parameter count through arity.
 */
package app.kotlin

interface ArityFunction<out R> : Function<R> {
    val arity: Int
}
