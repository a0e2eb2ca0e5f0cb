package com.norvolio.videotransformer

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class VideoTransformerModuleZipFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val sourceUri = args[0] as String
    val destUri = args[1] as String

    val sourceFile = File(sourceUri.removePrefix("file://"))
    val destFile = File(destUri.removePrefix("file://"))
    // Creates any missing parent folders so that FileOutputStream can open the destination.
    destFile.parentFile?.mkdirs()

    var bytesZipped = 0L
    ZipOutputStream(BufferedOutputStream(FileOutputStream(destFile))).use { zos ->
      sourceFile.walkTopDown()
        .filter { it.isFile }
        .forEach { file ->
          val relativePath = file.relativeTo(sourceFile).path
            .replace(File.separatorChar, '/')

          val entry = ZipEntry(relativePath)
          if (!relativePath.endsWith(".json")) {
            // Non-JSON entries are written STORED (uncompressed), which
            // requires size, compressed size and CRC up front.
            // JSON entries keep the default DEFLATED method.
            entry.method = ZipEntry.STORED
            entry.size = file.length()
            entry.compressedSize = file.length()
            val crc = CRC32()
            BufferedInputStream(FileInputStream(file)).use {
              val buf = ByteArray(65536)
              var read: Int
              // This first read only feeds the CRC, and the file is read again below when it is
              // copied into the entry.
              while (it.read(buf).also { n -> read = n } >= 0) crc.update(buf, 0, read)
            }
            entry.crc = crc.value
          }
          zos.putNextEntry(entry)
          BufferedInputStream(FileInputStream(file)).use { it.copyTo(zos, 65536) }
          zos.closeEntry()
          // Sums the source file lengths, so for deflated JSON entries this differs from zipBytes.
          bytesZipped += file.length()
        }
    }

    // This runs after use has closed the stream, so destFile.length() measures the finished
    // archive.
    return mapOf(
      "path" to destFile.absolutePath,
      "uri" to "file://${destFile.absolutePath}",
      "bytes" to bytesZipped,
      "zipBytes" to destFile.length(),
    )
  }
}
