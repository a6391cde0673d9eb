package com.zallatra.zallatra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The orders screens as QrScan opens them, and what their views show. */
abstract class OrdersTestBase extends AppTestBase {
    /** QrScan, started on the first openOrders. */
    protected ActivityController<QrScan> qrScan;

    /** Taps QrScan's Orders button and starts the ExpandedActivity it asks for. */
    protected ExpandedActivity openOrders() {
        if (qrScan == null) qrScan = Robolectric.buildActivity(QrScan.class).setup();
        qrScan.get().findViewById(R.id.btnOrders).performClick();
        Intent intent = shadowOf(qrScan.get()).getNextStartedActivity();
        ExpandedActivity orders = Robolectric.buildActivity(ExpandedActivity.class, intent).setup().get();
        idle();
        return orders;
    }

    /** The fragment ExpandedActivity's navigation shows. */
    protected static Fragment shown(ExpandedActivity orders) {
        return orders.getSupportFragmentManager().findFragmentById(R.id.fragmentView)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The rows of a list once laid out on a phone-sized area. */
    protected static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The first text field inside a view (a TextInputLayout or a picker's input). */
    protected static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the text field of a TextInputLayout. */
    protected static void type(ExpandedActivity orders, int layout, String text) {
        field(orders.findViewById(layout)).setText(text);
    }

    /** The message of the dialog shown last, if it is still showing. */
    protected static String dialogMessage() {
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) return null;
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
