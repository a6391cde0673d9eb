/*
 * An interpreter order as a plain object without ORMLite annotations. The details a user fills in
 * (date, duration, listener count, comment, contact, language pairs) have setters. Id, created,
 * status, payment and conference have getters only, so only reflection such as JSON parsing fills
 * them. getStatusString turns the numeric status into a label through the given Context's string
 * resources.
 */
package com.zallatra.zallatra.model;

import android.content.Context;

import com.zallatra.zallatra.R;

/**
 * An interpreter order. Dates are epoch ms. Status 40 is waiting for payment and 70 has a
 * conference; unknown statuses read as 10.
 */
public class Order {
    private int id;
    private long created;
    private int status;
    private long date;
    private int duration;
    private int listeners;
    private String comment;
    private String phone;
    private String email;
    /**
     * setLangPairs stores the caller's array and getLangPairs returns that same array, so changing
     * its elements changes the order.
     */
    private LangPair[] langPairs;
    private Payment payment;
    private ConferenceNew conference;

    public int getId() {
        return id;
    }

    public long getCreated() {
        return created;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Needs the Context only for getString. Status 50 returns order_status_50, while 0 or 60 both
     * fall to the default and show the same text as status 10.
     */
    public String getStatusString(Context context) {
        switch (status) {
            case 40:
                return context.getString(R.string.order_status_40);
            case 50:
                return context.getString(R.string.order_status_50);
            case 70:
                return context.getString(R.string.order_status_70);
            default:
                return context.getString(R.string.order_status_10);
        }
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getListeners() {
        return listeners;
    }

    public void setListeners(int listeners) {
        this.listeners = listeners;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public LangPair[] getLangPairs() {
        return langPairs;
    }

    public void setLangPairs(LangPair[] langPairs) {
        this.langPairs = langPairs;
    }

    public Payment getPayment() {
        return payment;
    }

    public ConferenceNew getConference() {
        return conference;
    }

    /**
     * Payment details of an order, with amount kept as a String as received. With no setters or
     * constructor, its fields can only be filled by reflection, as JSON parsing does.
     */
    public static class Payment {
        private String url;
        private String amount;
        private String currency;

        public String getUrl() {
            return url;
        }

        public String getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }
    }
}
