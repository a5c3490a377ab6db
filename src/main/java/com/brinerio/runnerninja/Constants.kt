/*
 * Process-wide mutable flag, false until other code sets it.
 */
package com.brinerio.runnerninja

object Constants {
    var isRewardLoaded: Boolean  = false
}
