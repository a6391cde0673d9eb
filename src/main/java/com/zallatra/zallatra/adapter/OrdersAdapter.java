/*
 * Lists orders as OrderViewHolder rows. Each holder reports clicks to this adapter, which passes
 * the order and the action to the outer listener if one is set. updateList swaps in a new list
 * reference and redraws every row.
 */
package com.zallatra.zallatra.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.zallatra.zallatra.R;
import com.zallatra.zallatra.model.Order;

import java.util.List;

@SuppressWarnings({"squid:S110", "UnusedAssignment", "FieldCanBeLocal"})
public class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OrderAdapterInterface {
    private List<Order> items;
    @Nullable
    private OrderAdapterInterface onClickListener;

    public OrdersAdapter(List<Order> list) {
        // Kept by reference and not copied.
        this.items = list;
    }

    public void setOnClickListener(OrderAdapterInterface listener) {
        onClickListener = listener;
    }

    public void updateList(List<Order> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        View view = layoutInflater.inflate(R.layout.fragment_small_order, parent, false);
        // Holders get the adapter and not the outer listener, so a listener set after rows exist
        // is still reached.
        return new OrderViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OrderViewHolder orderViewHolder = (OrderViewHolder) holder;
        // Holders are never put back in the pool, so every row that scrolls into view is inflated
        // anew.
        orderViewHolder.setIsRecyclable(false);
        Order item = items.get(position);
        orderViewHolder.setItem(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void clicked(Order order, int action) {
        // Clicks made before a listener is set are dropped.
        if (onClickListener != null) {
            onClickListener.clicked(order, action);
        }
    }
}
