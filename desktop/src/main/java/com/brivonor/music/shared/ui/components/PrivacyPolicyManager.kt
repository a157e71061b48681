/*
 * Persists privacy-policy acceptance as a small JSON file in a .brivonor folder under the user's
 * home directory. Reads return false when the file is absent or on any error. Writes replace the
 * whole file and print errors instead of throwing. The context parameters are unused.
 */
package com.brivonor.music.shared.ui.components

import java.io.File
import org.json.JSONObject

/**
 * 隐私政策持久化管理（Desktop版 - 使用JSON文件）
 */
object PrivacyPolicyManager {

    private const val PRIVACY_FILE_NAME = "brivonor_privacy.json"

    private fun getStorageDir(): File {
        // Falls back to the current working directory when user.home is unset.
        val userHome = System.getProperty("user.home") ?: "."
        val storageDir = File(userHome, ".brivonor")
        if (!storageDir.exists()) {
            // If creation fails, the later read or write throws and is handled by the caller's
            // catch.
            storageDir.mkdirs()
        }
        return storageDir
    }

    /**
     * 检查隐私政策是否已同意
     */
    fun isPrivacyAccepted(context: Any? = null): Boolean {
        return try {
            val file = File(getStorageDir(), PRIVACY_FILE_NAME)
            if (!file.exists()) return false

            val json = JSONObject(file.readText())
            // A missing key reads as false.
            json.optBoolean("key_accepted", false)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 设置隐私政策是否已同意
     */
    fun setPrivacyAccepted(context: Any? = null, accepted: Boolean) {
        try {
            val file = File(getStorageDir(), PRIVACY_FILE_NAME)
            val json = JSONObject()
            json.put("key_accepted", accepted)
            // Overwrites the file with two-space-indented JSON holding only this key, for example
            // {"key_accepted": true}.
            file.writeText(json.toString(2))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
