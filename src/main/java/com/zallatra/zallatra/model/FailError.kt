/*
 * One entry of a failed answer's fail list; both fields may be null.
 */
package com.zallatra.zallatra.model

class FailError {
    var id: String? = null
    var message: String? = null
}
