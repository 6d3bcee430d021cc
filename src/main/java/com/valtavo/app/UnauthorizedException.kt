/*
 * An ApiException that always carries a fixed message asking the user to activate again.
 */
package com.valtavo.app

class UnauthorizedException : ApiException("Session expired. Please activate again.")
