/*
 * Callback from an order row carrying the order and an action code: pay, share or QR code.
 */
package com.zallatra.zallatra.adapter;

import com.zallatra.zallatra.model.Order;

@SuppressWarnings("squid:S135")
public interface OrderAdapterInterface {
    int NEED_PAY = 1;
    int NEED_SHARE = 2;
    int NEED_QR_CODE = 3;
    void clicked(Order order, int action);

    interface OnClickListener {
        void clicked(Order order, int action);
    }
}
