/*
 * Binds one SmallConfInfo to a list row by showing its name, its logo when one is given, and its
 * start date and time only when getVCS is true. A click on the row reports the item's QR code to
 * the listener. The constructor looks up the child views once, and setItem runs on each bind to
 * refresh them and the click handler.
 */
package com.zallatra.zallatra.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zallatra.zallatra.R;
import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.model.SmallConfInfo;

import java.text.DateFormat;

public class SmallConfViewHolder extends RecyclerView.ViewHolder {
    private TextView tvConfName;
    private ImageView imgLogo;
    private TextView tvDateInfo;
    private SmallConfInfo item;
    private SmallConfAdapterInterface onClickListener;
    private View mainView;

    /**
     * The listener may be null; this is checked at click time rather than here.
     */
    SmallConfViewHolder(View v, SmallConfAdapterInterface ocl) {
        super(v);
        tvConfName = v.findViewById(R.id.tvConfInfo);
        imgLogo = v.findViewById(R.id.imgLogo);
        tvDateInfo = v.findViewById(R.id.tvDateInfo);
        onClickListener = ocl;
        mainView = v;
    }

    public void setItem(final SmallConfInfo item) {
        this.item = item;
        tvConfName.setText(item.getName());
        // A null or empty logo hides the image view, so a reused row never shows the previous
        // item's logo.
        if (this.item.getLogo() == null || this.item.getLogo().isEmpty()) {
            imgLogo.setVisibility(View.GONE);
        } else {
            imgLogo.setVisibility(View.VISIBLE);

            // override(600, 200) has Glide decode the logo at that pixel size rather than at the
            // source size, using the context from HelperFactory.
            Glide.with(HelperFactory.getContext())
                    .load(this.item.getLogo()).apply(new RequestOptions().override(600, 200)).into(imgLogo);
        }
        // getVCS returns a Boolean, and null counts as false; this branch needs a non-null begin
        // date to format.
        if (item.getVCS() != null && item.getVCS()) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            String beginDate = dateFormat.format(item.getBeginDate());
            DateFormat timeFormat = DateFormat.getTimeInstance();
            String beginTime = timeFormat.format(item.getBeginDate());
            // The date in short locale style and the time in default style fill the two arguments
            // of the string resource.
            tvDateInfo.setText(HelperFactory.getContext().getResources().getString(R.string.vcs_not_started_label, beginDate, beginTime));
            tvDateInfo.setVisibility(View.VISIBLE);
        } else {
            tvDateInfo.setVisibility(View.GONE);
        }
        // The handler is replaced on every bind, so a click always reports the QR code of the item
        // bound last.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.clicked(item.getQrCode());
                }
            }
        });
    }
}
