package com.zallatra.zallatra.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
class LangPair() : Parcelable {
    /**
     * Defaults apply when the no-arg constructor is used and no values are assigned afterwards.
     */
    var firstLang: String = "ru"
    var secondLang: String = "en"
    var interpreters: Int = 1

    constructor(firstLang: String, secondLang: String) : this() {
        this.firstLang = firstLang
        this.secondLang = secondLang
    }

    /**
     * Builds a new LangNew on every access, so the cached title is not kept between calls.
     */
    val firstLanguage: LangNew
        get() = LangNew(firstLang)

    val secondLanguage: LangNew
        get() = LangNew(secondLang)
}
