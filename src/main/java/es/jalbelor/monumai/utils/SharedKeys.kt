/*
 * Holds the intent extra key that marks an activity launch from a notification.
 */
package es.jalbelor.monumai.utils

class SharedKeys {
    companion object {
        const val NOTIFICATION: String = "NOTIFICATION"
    }
}
