/*
 * Parcelable language entry that turns an id into a display title and caches that title in
 * safeTitle, which is parcelled along with the id.
 */
package com.zallatra.zallatra.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Locale

import kotlinx.android.parcel.Parcelize
import kotlinx.parcelize.Parceler

@Parcelize
class LangNew() : Parcelable {
    var safeTitle: String = ""
    /**
     * Either a language code or one of the special ids "All" and "org" handled in title.
     */
    var id: String? = null

    constructor(id: String) : this() {
        this.id = id
    }

    // The properties are not in the primary constructor, so they are parcelled here.
    companion object : Parceler<LangNew> {
        override fun LangNew.write(parcel: Parcel, flags: Int) {
            parcel.writeString(safeTitle)
            parcel.writeString(id)
        }

        override fun create(parcel: Parcel) = LangNew().apply {
            safeTitle = parcel.readString()!!
            id = parcel.readString()
        }
    }

    // Resolved once and cached in safeTitle; other ids use the language's own name
    val title: String
        get() {
            // An empty safeTitle means the title has not been resolved yet.
            if (safeTitle != "") return safeTitle
            return when (id) {
                "All" -> {
                    safeTitle = "All"
                    "All"
                }
                "org" -> {
                    safeTitle = "Original"
                    "Original"
                }
                else -> {
                    // A null id throws here, so any id other than the two special ones must be set
                    // before title is read.
                    val loc = Locale(id!!)
                    // The name is given in the language itself, so "ru" gives "русский",
                    // capitalized to "Русский".
                    val result = loc.getDisplayLanguage(loc).capitalize(loc)
                    safeTitle = result
                    result
                }
            }
        }
}
