package app.io

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Copies all bytes from this [InputStream] to [out].
 *
 * @param out The output stream to write to. Not closed by this function.
 * @param bufferSize Size of the copy buffer in bytes. Defaults to 8 KiB.
 * @return The total number of bytes transferred.
 */
internal fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    val buffer = ByteArray(bufferSize)
    var total = 0L
    // Loops until read returns -1 at end of stream. Neither stream is closed here.
    var count = read(buffer)
    while (count >= 0) {
        out.write(buffer, 0, count)
        total += count
        count = read(buffer)
    }
    return total
}

/**
 * Reads all remaining bytes from this [InputStream] and returns them as a [ByteArray].
 *
 * @return A [ByteArray] containing all bytes read from the stream.
 */
internal fun InputStream.readAllBytes(): ByteArray {
    // available() is only an estimate. It sizes the first buffer, which is never below
    // DEFAULT_BUFFER_SIZE.
    val buf = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, available()))
    copyTo(buf)
    return buf.toByteArray()
}
