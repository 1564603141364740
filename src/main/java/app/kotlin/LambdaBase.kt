package app.kotlin

import app.kotlin.w_2
import java.io.Serializable

/**
 * The arity is fixed when the instance is constructed and cannot change afterwards.
 */
abstract class LambdaBase<out R>(override val arity: Int) : ArityFunction<R>, Serializable {
    override fun toString(): String = w_2.g(this)
}
