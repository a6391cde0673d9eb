package com.zallatra.zallatra.fragmnets

interface VFI {
    /**
     * Default permits leaving; fragments with their own back-consuming state override it.
     */
    fun isCanBack() : Boolean {return true}
}
