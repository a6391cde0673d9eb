/*
 * Parcelable pair of language codes, defaulting to "ru" and "en", plus an interpreter count,
 * exposing each code as a LangNew for its title.
 */
package com.zallatra.zallatra.model

import android.os.Parcel
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize
import kotlinx.parcelize.Parceler

@Parcelize
class LangPair() : Parcelable {
    var firstLang: String = "ru"
    var secondLang: String = "en"
    var interpreters: Int = 1

    constructor(firstLang: String, secondLang: String) : this() {
        this.firstLang = firstLang
        this.secondLang = secondLang
    }

    // The properties are not in the primary constructor, so they are parcelled here.
    companion object : Parceler<LangPair> {
        override fun LangPair.write(parcel: Parcel, flags: Int) {
            parcel.writeString(firstLang)
            parcel.writeString(secondLang)
            parcel.writeInt(interpreters)
        }

        /**
         * Reads back in the order write used: first code, second code, then the interpreter count.
         */
        override fun create(parcel: Parcel) = LangPair(parcel.readString()!!, parcel.readString()!!).apply {
            interpreters = parcel.readInt()
        }
    }

    /**
     * A new LangNew is built on each access, so its cached title is not kept between reads.
     */
    val firstLanguage: LangNew
        get() = LangNew(firstLang)

    val secondLanguage: LangNew
        get() = LangNew(secondLang)
}
