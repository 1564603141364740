/*
 * Wraps a Java Class as a ClassProvider. Equality and hash use jClass alone, so moduleName never
 * affects comparison.
 */
package app.kotlin

class ClassReference(override val jClass: Class<*>, private val moduleName: String) : ClassProvider {

    override fun equals(other: Any?): Boolean {
        return other is ClassReference && jClass == other.jClass
    }

    override fun hashCode(): Int {
        return jClass.hashCode()
    }

    override fun toString(): String {
        return "$jClass (Kotlin reflection is not available)"
    }
}
