/*
 * Accepts a File only when it exists and is a normal file, not a directory.
 */
package com.norvolio.videotransformer

import java.io.File

object IsFileFilter : (File) -> Boolean {
    override fun invoke(f: File) = f.isFile
}
