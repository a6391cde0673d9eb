/*
 * Callback contract through which a chosen language key is reported.
 */
package com.zallatra.zallatra.handlers

interface ChooseLangHandler {
    fun onChooseLang(key: String)
}
