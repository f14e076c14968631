/*
 * Holds one notification; only read can change after construction.
 */
package es.jalbelor.monumai.models

class Notification(
    val id: Int,
    val name: String,
    val title: String,
    val description: String,
    val link: String,
    val timestamp: Long,
    var read: Boolean
)
