/*
 * Stands in for androidx.activity.result.IntentSenderRequest (Google's Maven is not reachable here): the IntentSender
 * that StartIntentSenderForResult starts.
 */
package androidx.activity.result

import android.content.Intent
import android.content.IntentSender

class IntentSenderRequest private constructor(
    val intentSender: IntentSender,
    val fillInIntent: Intent?,
    val flagsMask: Int,
    val flagsValues: Int
) {
    class Builder(private val intentSender: IntentSender) {
        /**
         * Always gives no fill-in Intent and zero flags; the library's Builder can set both.
         */
        fun build(): IntentSenderRequest = IntentSenderRequest(intentSender, null, 0, 0)
    }
}
