/*
 * Base for serializable lambdas with a fixed arity, rendered as text through Kotlin's Reflection
 * helper.
 */
package app.kotlin

import kotlin.jvm.internal.Reflection
import java.io.Serializable

abstract class LambdaBase<out R>(override val arity: Int) : ArityFunction<R>, kotlin.jvm.internal.FunctionBase<R>, Serializable {
    override fun toString(): String = Reflection.renderLambdaToString(this)
}
