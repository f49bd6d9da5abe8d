/*
 * Holds compile-time constants for swipe gesture thresholds and request codes.
 */
package net.cynerel.base

object MyConstants {
    const val SWIPE_THRESHOLD_VELOCITY = 200
    const val SWIPE_Y_MAX_DISTANCE = 100

    const val REQUEST_PERMISSION = 1000
    const val REQUEST_READ_PERMISSION = 1001
    const val DIRECTORY_SELECT_REQUEST_CODE = 11239
}
