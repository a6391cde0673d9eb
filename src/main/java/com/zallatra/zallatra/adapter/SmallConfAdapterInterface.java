/*
 * Callback carrying the id of a clicked conference row to its listener.
 */
package com.zallatra.zallatra.adapter;

public interface SmallConfAdapterInterface {
    void clicked(String conferenceId);



    interface OnClickListener {
        void onClick(String conferenceId);
    }
}
