/*
 * Names three pending-action states: none, a backup or a restore.
 */
package com.brivonor.music.ui.screens

enum class PendingAction { NONE, BACKUP, RESTORE }
