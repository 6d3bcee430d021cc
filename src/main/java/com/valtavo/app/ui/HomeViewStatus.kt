/*
 * Names three connection states; RECONNECTED is kept apart from CONNECTED.
 */
package com.valtavo.app.ui

enum class HomeViewStatus {
    CONNECTED,
    DISCONNECTED,
    RECONNECTED
}
