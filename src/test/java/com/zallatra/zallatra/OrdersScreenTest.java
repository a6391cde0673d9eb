/*
 * Checks how the orders screen opens from QrScan's Orders button and how it moves between its two
 * navigation destinations. The first test reads the bottom navigation before and after the
 * USER_WAS_ORDER setting is stored. The second walks the back key through the contacts step and
 * the language list until the activity finishes.
 */
package com.zallatra.zallatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zallatra.zallatra.fragmnets.NotificationFragment;
import com.zallatra.zallatra.fragmnets.OrderFragment;
import com.zallatra.zallatra.misc.HelperFactory;

import org.junit.Test;

/** The orders screen behind QrScan's Orders button. */
public class OrdersScreenTest extends OrdersTestBase {
    /**
     * Three order languages and no orders, enough for the form to show its pair list.
     */
    private static final String DATA = "{\"orderLangs\": [\"en\", \"de\", \"fr\"], \"orders\": {}}";

    @Test
    public void ordersButtonOpensNewOrderWithBottomNavigationAndMyOrdersOnceTheUserHasOrdered() throws Exception {
        serve(DATA);
        ExpandedActivity orders = openOrders();
        BottomNavigationView nav = orders.findViewById(R.id.navigationView);
        assertTrue(shown(orders) instanceof OrderFragment);
        // With no order mark stored, the new-order form is the start destination.
        assertEquals(R.id.orderFragment, nav.getSelectedItemId());

        orders.findViewById(R.id.notificationFragment).performClick(); // the "My orders" item
        idle();
        assertTrue(shown(orders) instanceof NotificationFragment);
        assertEquals("My orders", text(shown(orders).requireView(), R.id.topFrameLabel));

        // a placed order leaves this mark (OrderFragmentTest): the screen then opens on my orders
        HelperFactory.setAppSettings(R.string.USER_WAS_ORDER, "1");
        ExpandedActivity again = openOrders();
        assertTrue(shown(again) instanceof NotificationFragment);
        assertEquals(R.id.notificationFragment, ((BottomNavigationView) again.findViewById(R.id.navigationView)).getSelectedItemId());
    }

    @Test
    public void backClosesTheContactsAndTheLanguageListBeforeLeaving() throws Exception {
        serve(DATA);
        ExpandedActivity orders = openOrders();
        RecyclerView pairs = orders.findViewById(R.id.rvLangPairs);
        waitFor(() -> pairs.getAdapter() != null);

        orders.findViewById(R.id.btnToOrder).performClick();
        assertEquals(View.VISIBLE, orders.findViewById(R.id.clOrderContacts).getVisibility());
        // Each back press closes one layer: first the contacts step, returning to the first
        // screen, then the open language list; only the third press finishes the activity.
        orders.onBackPressed();
        assertEquals(View.GONE, orders.findViewById(R.id.clOrderContacts).getVisibility());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.clFirstScreen).getVisibility());
        assertFalse(orders.isFinishing());

        // Tapping a pair's first side opens the language list, found by the view id list.
        rows(pairs).get(0).findViewById(R.id.lFirstLang).performClick();
        idle();
        assertNotNull(orders.findViewById(R.id.list));
        orders.onBackPressed();
        idle();
        assertNull(orders.findViewById(R.id.list));
        assertFalse(orders.isFinishing());

        orders.onBackPressed();
        assertTrue(orders.isFinishing());
    }
}
