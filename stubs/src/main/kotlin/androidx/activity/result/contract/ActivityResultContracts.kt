/*
 * Stands in for androidx.activity.result.contract.ActivityResultContracts (Google's Maven is not reachable here): the
 * four contracts the app launches.
 */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

class ActivityResultContracts private constructor() {

    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent): Intent = input
        override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult = ActivityResult(resultCode, intent)
    }

    class StartIntentSenderForResult : ActivityResultContract<IntentSenderRequest, ActivityResult>() {
        /**
         * The request's fields go in four separate extras, where the library puts the whole
         * IntentSenderRequest under one extra.
         */
        override fun createIntent(context: Context, input: IntentSenderRequest): Intent =
            Intent(ACTION_INTENT_SENDER_REQUEST)
                .putExtra(EXTRA_INTENT_SENDER, input.intentSender)
                .putExtra(EXTRA_FILL_IN_INTENT, input.fillInIntent)
                .putExtra(EXTRA_FLAGS_MASK, input.flagsMask)
                .putExtra(EXTRA_FLAGS_VALUES, input.flagsValues)

        override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult = ActivityResult(resultCode, intent)

        internal companion object {
            const val ACTION_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
            const val EXTRA_INTENT_SENDER = "androidx.activity.result.contract.extra.INTENT_SENDER"
            const val EXTRA_FILL_IN_INTENT = "androidx.activity.result.contract.extra.FILL_IN_INTENT"
            const val EXTRA_FLAGS_MASK = "androidx.activity.result.contract.extra.FLAGS_MASK"
            const val EXTRA_FLAGS_VALUES = "androidx.activity.result.contract.extra.FLAGS_VALUES"
        }
    }

    /** Input: a MIME type; output: the picked content's Uri, or null when the picker was left. */
    class GetContent : ActivityResultContract<String, android.net.Uri?>() {
        override fun createIntent(context: Context, input: String): Intent =
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input)

        override fun parseResult(resultCode: Int, intent: Intent?): android.net.Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    /** Output: each requested permission and whether it was granted; empty when the request was cancelled. */
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        /**
         * There is no getSynchronousResult here, so an empty array or permissions already granted
         * still go through the activity, where the library answers at once.
         */
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input)

        override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
            if (resultCode != Activity.RESULT_OK || intent == null) return emptyMap()
            val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: return emptyMap()
            val grantResults = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) ?: return emptyMap()
            return permissions.zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }).toMap()
        }

        internal companion object {
            const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
            const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
            const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
        }
    }
}
