package com.norvolio.videotransformer

// Formátovanie bajtu do 2-ciferného hexa (veľké písmená, úvodná nula).
object ByteHexFormatter : (Byte) -> CharSequence {
    /**
     * Masking with 0xFF stops sign extension: byte -1 gives "FF", not "FFFFFFFF".
     */
    override fun invoke(b: Byte): CharSequence = "%02X".format(b.toInt() and 0xFF)
}
