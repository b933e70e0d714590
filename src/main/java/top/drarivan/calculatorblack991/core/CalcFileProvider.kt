/*
 * Exposes regular files inside the app cache directory as read-only content URIs. getUriForFile
 * builds such a URI from a cache file. query, getType and openFile map the URI back to a file
 * through resolveFile, which rejects any path whose canonical form leaves the cache root or that
 * is not a regular file. Insert, delete and update do nothing and return null or zero.
 */
package top.drarivan.calculatorblack991.core

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Sirve SOLO ficheros bajo `context.cacheDir/<subruta>` con URIs
 * `content://AUTHORITY/cache/<subruta>`. Sin raíz configurable, sin listado, sin escritura.
 *
 * Además del [openFile], implementa [query] con los metadatos de nombre y tamaño.
 */
class CalcFileProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // A missing or rejected file throws FileNotFoundException instead of returning an empty
        // cursor.
        val file = resolveFile(uri)
            ?: throw FileNotFoundException("Not found: $uri")
        // Una proyección vacía se trata como ausente.
        val columns = projection?.takeIf { it.isNotEmpty() }
            ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val resultColumns = ArrayList<String>(columns.size)
        val row = ArrayList<Any>(columns.size)
        // Requested columns that are not recognised are dropped without error, and the rest keep
        // the caller's order; for example, a projection of size and _data gives a single size
        // column.
        for (col in columns) {
            when (col) {
                OpenableColumns.DISPLAY_NAME -> {
                    resultColumns.add(col)
                    row.add(file.name)
                }
                OpenableColumns.SIZE -> {
                    resultColumns.add(col)
                    // The length is read at query time, so it reflects the file's current size.
                    row.add(file.length())
                }
            }
        }
        // Only one row is added, because a URI names exactly one file.
        val cursor = MatrixCursor(resultColumns.toTypedArray(), 1)
        cursor.addRow(row.toTypedArray())
        return cursor
    }

    override fun getType(uri: Uri): String? {
        val f = resolveFile(uri)
        // Only the apk extension, in any letter case, gets the package-archive type; a URI that
        // cannot be resolved falls back to octet-stream instead of failing.
        return if (f != null && f.extension.equals("apk", ignoreCase = true)) {
            "application/vnd.android.package-archive"
        } else "application/octet-stream"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = resolveFile(uri)
            ?: throw FileNotFoundException("Not accessible: $uri")
        // The requested mode is ignored, so the descriptor is always read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** Extrae `/cache/<sub>` y comprueba que la ruta canónica quede bajo `cacheDir`. */
    private fun resolveFile(uri: Uri): File? {
        val ctx = context ?: return null
        val segments = uri.pathSegments
        // Esperamos exactamente: /cache/<subruta...>
        if (segments.size < 2 || segments[0] != "cache") return null
        // The remaining segments are joined again, so cache/a/b maps to cacheDir/a/b.
        val sub = segments.drop(1).joinToString(File.separator)
        val raw = File(ctx.cacheDir, sub)
        // Canonical paths resolve .. and symlinks; an I/O failure gives null instead of throwing.
        val cacheRoot = runCatching { ctx.cacheDir.canonicalPath }.getOrNull() ?: return null
        val canon = runCatching { raw.canonicalPath }.getOrNull() ?: return null
        // The trailing separator stops a sibling such as cache2 from passing the prefix check, and
        // it also excludes the cache root itself.
        if (!canon.startsWith(cacheRoot + File.separator)) return null // path traversal
        // A directory or a missing file gives null.
        return raw.takeIf { it.isFile }
    }

    companion object {
        const val AUTHORITY = "top.drarivan.calculatorblack991.fileprovider"

        /** Resuelve un [File] que YA debe vivir bajo `context.cacheDir`. */
        fun getUriForFile(context: Context, file: File): Uri {
            val cacheRoot = context.cacheDir.canonicalPath
            val canon = file.canonicalPath
            // A file outside the cache throws IllegalArgumentException.
            require(canon.startsWith(cacheRoot + File.separator)) {
                "File outside cacheDir"
            }
            // Skipping the root and its separator leaves the relative path; for example, root
            // /d/cache and file /d/cache/upd/a.apk give upd/a.apk.
            val sub = canon.substring(cacheRoot.length + 1)
            val builder = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath("cache")
            // Each part becomes its own encoded path segment, and empty parts are skipped.
            for (seg in sub.split(File.separatorChar)) {
                if (seg.isNotEmpty()) builder.appendPath(seg)
            }
            return builder.build()
        }
    }
}
