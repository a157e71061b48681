/*
 * Declares empty marker classes under result-contract names, with no fields or behavior.
 */
package com.brivonor.music.shared.ui

object ActivityResultContracts {
    class StartActivityForResult
    class StartIntentSenderForResult
    class GetContent
}
