/*
 * Returns the text after the last dot in the name, or an empty string if there is no dot;
 * archive.tar.gz gives gz.
 */
package extensions

import java.io.File

fun File.fileExtension(): String {
    return name.substringAfterLast('.', "")
}
