/*
 * Lists conferences as SmallConfViewHolder rows. The outer listener is handed to each holder when
 * it is created. So setOnClickListener must be called before the first rows are created, because
 * holders made earlier keep the listener they were given.
 */
package com.zallatra.zallatra.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.zallatra.zallatra.R;
import com.zallatra.zallatra.model.SmallConfInfo;

import java.util.List;

@SuppressWarnings({"squid:S110", "UnusedAssignment", "FieldCanBeLocal"})
public class SmallConfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SmallConfAdapterInterface {
    private List<SmallConfInfo> items;
    private SmallConfAdapterInterface onClickListener;

    public SmallConfAdapter(List<SmallConfInfo> list) {
        // Kept by reference; there is no method to swap or refresh the list.
        this.items = list;
    }

    public void setOnClickListener(SmallConfAdapterInterface listener) {
        onClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        View view = layoutInflater.inflate(R.layout.fragment_conference, parent, false);
        // The field's value is read at this moment. A later setOnClickListener call does not reach
        // holders that already exist.
        return new SmallConfViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SmallConfViewHolder confViewHolder = (SmallConfViewHolder) holder;
        // Holders are never put back in the pool, so each row coming into view is inflated again
        // and gets the listener current at that time.
        confViewHolder.setIsRecyclable(false);
        SmallConfInfo item = items.get(position);
        confViewHolder.setItem(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void clicked(String value) {
        // Forwards only when a listener is set; otherwise the id is dropped.
        if(onClickListener != null) {
            onClickListener.clicked(value);
        }
    }
}
