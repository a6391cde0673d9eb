package com.zallatra.zallatra.fragmnets

import androidx.fragment.app.Fragment

/**
 * Base for app fragments so each one carries CanBackInterface's isCanBack.
 */
open class ZallatraFragment : Fragment(), CanBackInterface {

}
