/*
 * Callback that BrineRio.receiveBroadcast calls with each received message, which may be null.
 */
package com.brinerio.Interfaces

interface BroadCast {
    fun thingtoBroadCast(message: String?)
}
