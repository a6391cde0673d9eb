/*
 * Declares a back check that returns true unless an implementer overrides it.
 */
package com.zallatra.zallatra.fragmnets

interface CanBackInterface {
    fun isCanBack() : Boolean {return true}
}
