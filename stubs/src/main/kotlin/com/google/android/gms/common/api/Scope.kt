/*
 * Stands in for Play services' Scope (Google's Maven is not reachable here): an OAuth scope by its URI.
 */
package com.google.android.gms.common.api

/**
 * Accepts any string, even an empty one, which Play services' Scope rejects.
 */
data class Scope(val scopeUri: String) {
    override fun toString(): String = scopeUri
}
