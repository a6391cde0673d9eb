/*
 * Shows an editable list of language pairs with interpreter counts. Rows report to this adapter
 * through LangPairAdapterInterface. erase removes a pair and redraws the list, changeInterpreter
 * writes a count into the pair, and chooseLang goes to the outer listener. The list is shared by
 * reference, so getItems returns the same list that erase changes.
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
import com.zallatra.zallatra.model.LangPair;

import java.util.List;

@SuppressWarnings({"squid:S110", "UnusedAssignment", "FieldCanBeLocal", "squid:S135"})
public class LangPairAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LangPairAdapterInterface {
	private List<LangPair> items;
	@Nullable
	private LangPairAdapterInterface onClickListener;
	
	public LangPairAdapter(@NonNull List<LangPair> list) {
		// Kept as is, without a copy, so erase also removes from the caller's list.
		this.items = list;
	}
	
	public void setOnClickListener(@Nullable LangPairAdapterInterface listener) {
		onClickListener = listener;
	}
	
	public void updateList(@NonNull List<LangPair> list) {
		this.items = list;
		notifyDataSetChanged();
	}
	
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		View view = layoutInflater.inflate(R.layout.fragment_lang_pair, parent, false);
		return new LangPairViewHolder(view, this);
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		LangPairViewHolder langViewHolder = (LangPairViewHolder) holder;
		langViewHolder.setIsRecyclable(false);
		LangPair item = items.get(position);
		langViewHolder.setItem(item);
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public void erase(@NonNull LangPair pair) {
		// Removes the first element that equals the pair. If none matches, nothing is removed but
		// all rows are still redrawn.
		items.remove(pair);
		notifyDataSetChanged();
	}
	
	@Override
	public void chooseLang(@NonNull LangPair pair, int lang, String otherLang) {
		if (onClickListener != null) {
			onClickListener.chooseLang(pair, lang, otherLang);
		}
	}
	
	@Override
	public void changeInterpreter(@NonNull LangPair pair, int interpreter) {
		// The pair object is changed in place, so the list already shows the new count.
		pair.setInterpreters(interpreter);
		int pos = items.indexOf(pair);
		if (pos >= 0) {
			// If equals matches a different instance, that slot is replaced by this one. No redraw
			// follows, so the edit field keeps the text the user typed.
			items.set(pos, pair);
		}
	}
	
	@NonNull
	public List<LangPair> getItems() {
		return items;
	}
}
