/*
 * Fills one order card with the order number, the creation date, the status text and icon, the
 * conference date and the language pairs. It shows the payment or share block depending on the
 * status code. Strings and drawables come from the HelperFactory context, not from the view.
 * onClick maps clicks on the share button, the QR button and the payment block to
 * OrderAdapterInterface actions. It passes each action with the bound order to the listener, which
 * is the adapter.
 */
package com.zallatra.zallatra.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallatra.zallatra.R;
import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.model.LangPair;
import com.zallatra.zallatra.model.Order;

import java.text.DateFormat;
import java.text.Format;

@SuppressWarnings({"squid:S110", "UnusedAssignment", "FieldCanBeLocal", "squid:MaximumInheritanceDepth"})
public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView tvName, tvCreated, tvStatus, tvDate, tvLangPairs, tvPrice, tvCode;
    private ImageView imgStatus;
    private View mainView, clNeedPay, clShare;
    private OrderAdapterInterface onClickListener;
    private Order item;

    OrderViewHolder(View view, OrderAdapterInterface listener) {
        super(view);
        this.tvName = view.findViewById(R.id.tvName);
        this.tvCreated = view.findViewById(R.id.tvCreated);
        this.tvStatus = view.findViewById(R.id.tvStatus);
        this.tvDate = view.findViewById(R.id.tvDate);
        this.tvLangPairs = view.findViewById(R.id.tvLangPairs);
        this.clNeedPay = view.findViewById(R.id.clNeedPay);
        this.tvPrice = view.findViewById(R.id.tvPrice);
        this.imgStatus = view.findViewById(R.id.imgStatus);
        this.clShare = view.findViewById(R.id.clShare);
        this.tvCode = view.findViewById(R.id.tvCode);
        // The share and QR buttons get their listener once, here. The payment block gets its
        // listener only in setItem, and only when the status is 40.
        view.findViewById(R.id.btnShare).setOnClickListener(this);
        view.findViewById(R.id.btnQRCode).setOnClickListener(this);
        this.onClickListener = listener;
        this.mainView = view;
    }

    @Override
    public void onClick(View v) {
        if (onClickListener != null) {
            switch (v.getId()) {
                // Reachable only after a bind with status 40 has given the block this listener.
                case R.id.clNeedPay:
                    onClickListener.clicked(item, OrderAdapterInterface.NEED_PAY);
                    break;
                case R.id.btnShare:
                    onClickListener.clicked(item, OrderAdapterInterface.NEED_SHARE);
                    break;
                case R.id.btnQRCode:
                    onClickListener.clicked(item, OrderAdapterInterface.NEED_QR_CODE);
                    break;
            }
        }
    }

    public void setItem(Order item) {
        this.item = item;
        // Resources come from a shared context, so the text follows that context's locale and not
        // the view's.
        Context ctx = HelperFactory.getContext();
        // Имя
        tvName.setText(ctx.getString(R.string.orders_order_number, String.valueOf(item.getId())));
        // Дата создания
        Format format = DateFormat.getDateInstance(DateFormat.SHORT);
        // Short date, then the time on a second line. Both formats follow the default locale.
        String createdText = format.format(item.getCreated());
        createdText += "\n" + DateFormat.getTimeInstance().format(item.getCreated());
        tvCreated.setText(createdText);
        // Статус
        tvStatus.setText(item.getStatusString(ctx));
        // Для оплаты
        if (item.getStatus() == 40) {
            clNeedPay.setVisibility(View.VISIBLE);
            String price = ctx.getString(R.string.order_order_to_pay, item.getPayment().getAmount() + " (" + item.getPayment().getCurrency() + ")");
            tvPrice.setText(price);
            clNeedPay.setOnClickListener(this);
        } else {
            clNeedPay.setVisibility(View.GONE);
        }
        // Для qr кода
        if (item.getStatus() == 70) {
            String code = item.getConference().getQrCode();
            if (code != null) {
                // Removes every "sco" in the code, so "sco123" is shown as "123".
                tvCode.setText(ctx.getString(R.string.order_conference_code, code.replace("sco", "")));
                clShare.setVisibility(View.VISIBLE);
            } else {
                clShare.setVisibility(View.GONE);
            }
        } else {
            clShare.setVisibility(View.GONE);
        }
        // Картинка статуса
        Drawable imgStatusDraw;
        // Statuses 40, 50 and 70 get their own icon, and any other status falls back to the status
        // 10 icon.
        switch (item.getStatus()) {
            // Для оплаты
            case 40:
                imgStatusDraw = ctx.getResources().getDrawable(R.drawable.ic_status_40);
                break;
            case 50:
                imgStatusDraw = ctx.getResources().getDrawable(R.drawable.ic_status_50);
                break;
            case 70:
                imgStatusDraw = ctx.getResources().getDrawable(R.drawable.ic_status_70);
                break;
            // По умолчанию
            default:
                imgStatusDraw = ctx.getResources().getDrawable(R.drawable.ic_status_10);
        }
        imgStatus.setImageDrawable(imgStatusDraw);
        // Дата конференции
        String date = DateFormat.getDateInstance(DateFormat.SHORT).format(item.getDate());
        date += " " + DateFormat.getTimeInstance().format(item.getDate());
        tvDate.setText(ctx.getString(R.string.orders_order_date, date));
        // Языки
        String langPairStr = null;
        LangPair[] langPairs = item.getLangPairs();
        for (LangPair langPair : langPairs) {
            String langStr = langPair.getFirstLang().toUpperCase() + " <> "
                    + langPair.getSecondLang().toUpperCase()
                    + " (" + langPair.getInterpreters() + ")";
            if (null != langPairStr) {
                langPairStr += "\n" + langStr;
            } else {
                langPairStr = langStr;
            }
        }
        tvLangPairs.setText(langPairStr);
    }
}
