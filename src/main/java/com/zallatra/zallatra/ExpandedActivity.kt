/*
 * Hosts the bottom-navigation screen whose pages live in the fragmentView nav host. onCreate ties
 * the NavController to the bottom bar and makes notificationFragment the start page when the
 * stored USER_WAS_ORDER setting is non-empty. goToOrders makes the same change on demand. Back
 * presses are filtered through the page currently shown.
 */
package com.zallatra.zallatra

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zallatra.zallatra.fragmnets.ZallatraFragment
import com.zallatra.zallatra.misc.HelperFactory

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class ExpandedActivity : AppCompatActivity() {

    lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expanded)

        // The !! throws if the layout has no fragment under R.id.fragmentView.
        navController = findNavController(supportFragmentManager.findFragmentById(R.id.fragmentView)!!.id)

        if (HelperFactory.getAppSettings(R.string.USER_WAS_ORDER) != "") {
            val graph = navController.graph
            graph.setStartDestination(R.id.notificationFragment)
            // Assigning the edited graph back is what applies the new start destination.
            navController.graph = graph
        }
        val bottomNav: BottomNavigationView = findViewById(R.id.navigationView)
        bottomNav.setupWithNavController(navController)
    }

    /**
     * Must run after onCreate, because navController is only set there.
     */
    public fun goToOrders() {
        val graph = navController.graph
        graph.setStartDestination(R.id.notificationFragment)
        navController.graph = graph
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Back navigation only goes through when the current screen reports isCanBack; otherwise the
     * press is consumed. The cast throws if that fragment is not a ZallatraFragment.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentView)
        if (fragment != null) {
            // The nav host's primary navigation fragment is the page currently displayed.
            val navFragment = fragment.childFragmentManager.primaryNavigationFragment
            if (navFragment != null && (navFragment as ZallatraFragment).isCanBack()) {
                super.onBackPressed()
            }
        }
    }
}
