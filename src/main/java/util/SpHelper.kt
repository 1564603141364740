package util

import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * The app's SharedPreferences ("grs"). Objects are stored as Base64 of their Java serialization,
 * so getObject gives back the same type that putObject wrote (callers check `is UserBean`).
 */
object SpHelper {
    private fun sp(context: Context) = context.getSharedPreferences("grs", Context.MODE_PRIVATE)

    fun getString(context: Context, key: String): String? = sp(context).getString(key, null)

    fun putString(context: Context, key: String, value: String) {
        sp(context).edit().putString(key, value).apply()
    }

    fun getBoolean(context: Context, key: String): Boolean = sp(context).getBoolean(key, false)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        sp(context).edit().putBoolean(key, value).apply()
    }

    fun putObject(context: Context, key: String, value: Any) {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value as Serializable) }
        putString(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
    }

    fun getObject(context: Context, key: String): Any? {
        val text = getString(context, key) ?: return null
        return try {
            ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).use { it.readObject() }
        } catch (e: Exception) {
            null
        }
    }

    /** A list written with putObject, or an empty one. */
    fun getList(context: Context, key: String): List<String> =
        (getObject(context, key) as? List<*>)?.filterIsInstance<String>() ?: emptyList()

    fun remove(context: Context, key: String) {
        sp(context).edit().remove(key).apply()
    }
}
