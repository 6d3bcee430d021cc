/*
 * Open exception type that carries only a message and can be subclassed.
 */
package com.valtavo.app

open class ApiException(message: String) : Exception(message)
