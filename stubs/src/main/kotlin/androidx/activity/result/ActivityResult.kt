/*
 * Stands in for androidx.activity.result.ActivityResult (Google's Maven is not reachable here): the result code and
 * data that a started activity returned.
 */
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?) {
    /**
     * Prints the bare number, where the library prints RESULT_OK or RESULT_CANCELED by name.
     */
    override fun toString(): String = "ActivityResult{resultCode=$resultCode, data=$data}"
}
