/*
 * Carries a clicked language id from a row to the adapter and on to its listener.
 */
package com.zallatra.zallatra.adapter;

public interface LangNewAdapterInterface {
    void clicked(String value);

    interface OnClickListener {
        void onClick(String value);
    }
}
