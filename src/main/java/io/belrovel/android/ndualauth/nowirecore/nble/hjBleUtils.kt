/*
 * Both helpers write a null argument as "null". Otherwise they write each key with its byte array,
 * as contentToString gives it, comma-separated inside braces.
 */
package io.belrovel.android.ndualauth.nowirecore.nble

import android.os.ParcelUuid
import android.util.SparseArray

/**
 * Text forms of scan record fields in the layout of ScanRecord.toString, e.g. "{76=[2, 21]}".
 */
object hjBleUtils {
    fun toString(array: SparseArray<ByteArray>?): String {
        if (array == null) {
            return "null"
        }
        // Walks the SparseArray by position, so keys come out in its ascending key order.
        return (0 until array.size()).joinToString(", ", "{", "}") { "${array.keyAt(it)}=${array.valueAt(it).contentToString()}" }
    }

    fun toString(map: Map<ParcelUuid, ByteArray>?): String {
        if (map == null) {
            return "null"
        }
        return map.entries.joinToString(", ", "{", "}") { "${it.key}=${it.value.contentToString()}" }
    }
}
