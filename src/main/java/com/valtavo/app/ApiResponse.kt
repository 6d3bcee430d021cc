/*
 * Generic result wrapper holding a success flag, an optional payload and optional error text.
 */
package com.valtavo.app

data class ApiResponse<T>(
    val success: Boolean,
    val data: T?,
    val error: String?
)
