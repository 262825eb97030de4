/*
 * Prints the tag, " >>> " and the message to standard output.
 */
package com.evvoro.slocksdk.until

class LogUtil {
    companion object {
        fun debug(tag:String = "DEBUG", msg: Any?) {
            println(tag + " >>> " + msg)
        }
    }
}
