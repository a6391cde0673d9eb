/*
 * Holds one language row and fills in its name and the flag that HelperFactory.getFlag finds by
 * language id. setItem fills the views and puts a click handler on the whole row. The handler
 * sends the item's id to the listener given at construction, which is the adapter.
 */
package com.zallatra.zallatra.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallatra.zallatra.R;
import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.model.LangNew;

public class LangNewViewHolder extends RecyclerView.ViewHolder {
    private ImageView imgLogo;
    private TextView langName;
    private View mainView;
    private LangNewAdapterInterface onClickListener;
    private LangNew item;

    LangNewViewHolder(View view, LangNewAdapterInterface listener) {
        super(view);
        this.langName = view.findViewById(R.id.tvName);
        this.imgLogo = view.findViewById(R.id.imgLogo);
        this.onClickListener = listener;
        this.mainView = view;
    }

    public void setItem(final LangNew item, String selectedLang) {
        this.item = item;
        langName.setText(item.getTitle());
        imgLogo.setImageDrawable(HelperFactory.getFlag(item.getId()));
        // Each bind replaces the previous handler, so a click always reports the id of the last
        // bound item.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.clicked(item.getId());
                }
            }
        });
    }
}
