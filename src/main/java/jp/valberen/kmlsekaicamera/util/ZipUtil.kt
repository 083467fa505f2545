/*
 * Extracts a zip archive in one streaming pass, copying each entry to its path under the
 * destination folder; use closes the stream even when a copy throws.
 */
package jp.valberen.kmlsekaicamera.util

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream

object ZipUtil {

    /**
     * Extracts every entry of the zip into destDir, creating folders as needed and replacing
     * files that are already there.
     */
    @Throws(IOException::class)
    fun unzipFile(zip: Path, destDir: Path) {
        ZipInputStream(Files.newInputStream(zip)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val target = destDir.resolve(entry.name)
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    // A file entry can come before its folder's entry, or without one, so its
                    // parent folders are made here as well.
                    Files.createDirectories(target.parent)
                    // Files.copy stops at the end of the current entry, because ZipInputStream
                    // reports end of stream there.
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING)
                }
                entry = zis.nextEntry
            }
        }
    }
}
