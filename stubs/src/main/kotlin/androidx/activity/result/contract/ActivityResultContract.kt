/*
 * Stands in for androidx.activity.result.contract.ActivityResultContract (Google's Maven is not reachable here): how
 * a launcher's input becomes the Intent it starts, and how the returned result code and data become its output.
 */
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

/**
 * Has no getSynchronousResult, so every launch goes through the activity.
 */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
