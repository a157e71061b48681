/*
 * Stands in for Play services' ApiException (Google's Maven is not reachable here): a failed sign-in stand-in call
 * with its status code.
 */
package com.google.android.gms.common.api

/**
 * Built from a status code and a message, where Play services' ApiException takes a Status.
 */
open class ApiException(val statusCode: Int, statusMessage: String) : Exception("$statusCode: $statusMessage")
