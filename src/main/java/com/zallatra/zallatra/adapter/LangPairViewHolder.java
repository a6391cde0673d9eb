/*
 * Binds one language pair row: flags and capitalized ids for both languages, and the interpreter
 * count in an edit field. Clicks on the delete icon and on either side go through onClick to the
 * listener, which is the adapter. A side click passes the side constant and the other side's
 * language. A new interpreter count is taken when the field loses focus.
 */
package com.zallatra.zallatra.adapter;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zallatra.zallatra.R;
import com.zallatra.zallatra.misc.HelperFactory;
import com.zallatra.zallatra.model.LangPair;

@SuppressWarnings({"squid:S110", "UnusedAssignment", "FieldCanBeLocal", "squid:MaximumInheritanceDepth"})
public class LangPairViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private TextView tvFirstLang, tvSecondLang;
	private ImageView imgFirstFlag, imgSecondFlag;
	private View lDelete, lFirstLang, lSecondLang;
	private EditText edtInterpreters;
	private View mainView;
	@Nullable
	private LangPairAdapterInterface onClickListener;
	private LangPair item;
	
	LangPairViewHolder(View view, @Nullable LangPairAdapterInterface listener) {
		super(view);
		this.tvFirstLang = view.findViewById(R.id.tvFirstLang);
		this.tvSecondLang = view.findViewById(R.id.tvSecondLang);
		this.imgFirstFlag = view.findViewById(R.id.imgFirstFlag);
		this.imgSecondFlag = view.findViewById(R.id.imgSecondFlag);
		this.lDelete = view.findViewById(R.id.imgDelete);
		this.lFirstLang = view.findViewById(R.id.lFirstLang);
		this.lSecondLang = view.findViewById(R.id.lSecondLang);
		this.edtInterpreters = view.findViewById(R.id.edtInterpreters);
		this.onClickListener = listener;
		this.mainView = view;
	}
	
	private String Capitalize(@NonNull String str) {
		// For example "en" and "EN" both become "En". The string needs at least one character,
		// because substring(0, 1) throws on an empty string.
		return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
	}
	
	@Override
	public void onClick(@NonNull View v) {
		// With no listener, every click on the row is ignored.
		if (onClickListener != null) {
			switch (v.getId()) {
				case R.id.imgDelete:
					onClickListener.erase(item);
					break;
				case R.id.lFirstLang:
					// The language of the other side is passed along, so the chooser knows which
					// language the pair already has.
					onClickListener.chooseLang(item, LangPairAdapterInterface.FIRST_LANG, item.getSecondLang());
					break;
				case R.id.lSecondLang:
					onClickListener.chooseLang(item, LangPairAdapterInterface.SECOND_LANG, item.getFirstLang());
					break;
			}
		}
	}
	
	public void setItem(LangPair item) {
		this.item = item;
		imgFirstFlag.setImageDrawable(HelperFactory.getFlag(item.getFirstLanguage().getId()));
		imgSecondFlag.setImageDrawable(HelperFactory.getFlag(item.getSecondLanguage().getId()));
		tvFirstLang.setText(Capitalize(item.getFirstLanguage().getId()));
		tvSecondLang.setText(Capitalize(item.getSecondLanguage().getId()));
		edtInterpreters.setText(String.valueOf(item.getInterpreters()));
		// The count is taken only when the field loses focus. Empty text, text that is not a
		// number and numbers beyond int range count as 0.
		edtInterpreters.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				EditText editText = (EditText) v;
				String tEdit = editText.getText().toString();
				int interpreter = 0;
				if(!tEdit.equals("")) {
					try {
						interpreter = Integer.parseInt(tEdit);
					} catch (NumberFormatException e) {
						interpreter = 0;
					}
				}
				// Any count below 2 ends as 1. For example, "0", "-3", "" and "abc" all reset the
				// field to "1" and report 1, while "4" reports 4.
				if (interpreter > 1) {
					onClickListener.changeInterpreter(this.item, interpreter);
				} else {
					editText.setText("1");
					onClickListener.changeInterpreter(this.item, 1);
				}
			}
		});
		// The holder itself listens and reads the item field, so clicks always act on the last
		// bound pair.
		lDelete.setOnClickListener(this);
		lFirstLang.setOnClickListener(this);
		lSecondLang.setOnClickListener(this);
	}
}
