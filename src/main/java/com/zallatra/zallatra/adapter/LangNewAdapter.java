/*
 * Shows languages in a RecyclerView, one row per LangNew, and keeps the id of the selected
 * language. Each row reports a click to this adapter through LangNewAdapterInterface. clicked
 * stores the id as the selection and passes it to the outer listener. The current selection is
 * handed to each row when it is bound.
 */
package com.zallatra.zallatra.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.zallatra.zallatra.R;
import com.zallatra.zallatra.model.LangNew;

import java.util.List;

@SuppressWarnings({"squid:S110", "UnusedAssignment", "FieldCanBeLocal"})
public class LangNewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LangNewAdapterInterface {
    private List<LangNew> items;
    private String selectedItem;
    private LangNewAdapterInterface onClickListener;

    public LangNewAdapter(List<LangNew> list, String selectedItem) {
        // The list is kept by reference, so changes the caller makes to it show up on the next
        // bind.
        this.items = list;
        // Must not be null, because clicked calls equals on it.
        this.selectedItem = selectedItem;
    }

    public void setOnClickListener(LangNewAdapterInterface listener) {
        onClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        View view = layoutInflater.inflate(R.layout.fragment_lang, parent, false);
        // Rows report to this adapter, which stores the selection and passes the click on to the
        // outer listener.
        return new LangNewViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LangNewViewHolder langNewViewHolder = (LangNewViewHolder) holder;
        // Holders are never put back in the pool, so rows scrolled into view get newly inflated
        // holders.
        langNewViewHolder.setIsRecyclable(false);
        LangNew item = items.get(position);
        langNewViewHolder.setItem(item, selectedItem);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clicked(String value) {
        if (!this.selectedItem.equals(value)) {
            selectedItem = value;
        }
        // Clicks that arrive before a listener is set only change the selection.
        if (onClickListener != null) {
            onClickListener.clicked(value);
        }
    }

    // Nothing is redrawn here, so rows that are already bound keep the old selection until they
    // are bound again.
    public void setLang(String lang) {
        selectedItem = lang;
    }
}
