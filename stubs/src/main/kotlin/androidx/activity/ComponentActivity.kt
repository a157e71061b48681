/*
 * Stands in for androidx.activity's ComponentActivity (Google's Maven is not reachable here): an Activity that owns
 * the ViewModels of its screens, keeps the Compose content that setContent gives it for the host (Robolectric) to
 * compose, hands the host's back press to the enabled BackHandler, and routes the results of activities (and of
 * permission requests) that its launchers started back to their callbacks.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

open class ComponentActivity : Activity(), ViewModelStoreOwner {

    override val viewModelStore: ViewModelStore = ViewModelStore()

    /**
     * What setContent gave this activity, with LocalContext and the ViewModel owner provided; the host composes it
     * (for example inside runComposeUiTest's setContent).
     */
    var content: (@Composable () -> Unit)? = null
        internal set

    // Compose for Desktop registers from its own thread while the host returns results and back presses on the main
    // thread, so both tables take concurrent use.
    private val nextRequestCode = AtomicInteger(1)
    private val resultCallbacks = ConcurrentHashMap<Int, (Int, Intent?) -> Unit>()
    internal val backCallbacks = CopyOnWriteArrayList<BackCallback>()

    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    /** Gives a launcher its request code; [onResult] gets the result code and data the host returns for it. */
    internal fun registerForResult(onResult: (Int, Intent?) -> Unit): Int {
        // Codes count up from 1; androidx's registry instead gives each launcher a random code of
        // at least 0x10000.
        val requestCode = nextRequestCode.getAndIncrement()
        resultCallbacks[requestCode] = onResult
        return requestCode
    }

    internal fun unregisterForResult(requestCode: Int) {
        resultCallbacks.remove(requestCode)
    }

    /** Starts what a launcher's contract made of its input, for the result under [requestCode]. */
    internal fun startForResult(requestCode: Int, intent: Intent) {
        when (intent.action) {
            RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS ->
                requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS)!!, requestCode)
            StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST -> {
                val sender = intent.getParcelableExtra(StartIntentSenderForResult.EXTRA_INTENT_SENDER, IntentSender::class.java)!!
                val fillInIntent = intent.getParcelableExtra(StartIntentSenderForResult.EXTRA_FILL_IN_INTENT, Intent::class.java)
                try {
                    startIntentSenderForResult(
                        sender, requestCode, fillInIntent,
                        intent.getIntExtra(StartIntentSenderForResult.EXTRA_FLAGS_MASK, 0),
                        intent.getIntExtra(StartIntentSenderForResult.EXTRA_FLAGS_VALUES, 0), 0
                    )
                } catch (e: IntentSender.SendIntentException) {
                    // Reported at once with null data; androidx posts RESULT_CANCELED to the main
                    // thread with an Intent that carries the exception.
                    resultCallbacks[requestCode]?.invoke(RESULT_CANCELED, null)
                }
            }
            else -> startActivityForResult(intent, requestCode)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback = resultCallbacks[requestCode]
        if (callback == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        val data = Intent(RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults)
        callback(RESULT_OK, data)
    }

    /** The latest enabled BackHandler takes the back press; with none enabled the activity finishes. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) viewModelStore.clear()
    }
}
