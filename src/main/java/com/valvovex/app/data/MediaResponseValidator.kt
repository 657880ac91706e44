package com.valvovex.app.data

/**
 * Checks a response's leading bytes against fixed signatures for the expected media kind.
 */
object MediaResponseValidator {
    fun matches(prefix: ByteArray, isVideo: Boolean): Boolean =
        if (isVideo) {
            // Video accepts one of three 4-byte patterns, one of them at offset 4. Image accepts
            // one of four, and the last needs matches at both offset 0 and offset 8.
            prefix.matchesAt(4, 0x66, 0x74, 0x79, 0x70) ||
                prefix.matchesAt(0, 0x1a, 0x45, 0xdf, 0xa3) ||
                prefix.matchesAt(0, 0x4f, 0x67, 0x67, 0x53)
        } else {
            prefix.matchesAt(0, 0xff, 0xd8, 0xff) ||
                prefix.matchesAt(0, 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) ||
                prefix.matchesAt(0, 0x47, 0x49, 0x46, 0x38) ||
                (prefix.matchesAt(0, 0x52, 0x49, 0x46, 0x46) && prefix.matchesAt(8, 0x57, 0x45, 0x42, 0x50))
        }

    /**
     * A prefix too short for the pattern fails instead of throwing; a 4-byte pattern at offset 4
     * needs at least 8 bytes.
     */
    private fun ByteArray.matchesAt(offset: Int, vararg expected: Int): Boolean =
        size >= offset + expected.size && expected.indices.all { this[offset + it].toInt() and 0xff == expected[it] }
}
