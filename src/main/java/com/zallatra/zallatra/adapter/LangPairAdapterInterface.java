/*
 * Callbacks from a language pair row that choose one side's language, delete the pair or set its
 * interpreter count. FIRST_LANG and SECOND_LANG name the side being chosen.
 */
package com.zallatra.zallatra.adapter;

import com.zallatra.zallatra.model.LangPair;

@SuppressWarnings("squid:S135")
public interface LangPairAdapterInterface {
	int FIRST_LANG = 1;
	int SECOND_LANG = 2;
	
	void chooseLang(LangPair pair, int lang, String otherLang);
	
	void erase(LangPair pair);
	
	void changeInterpreter(LangPair pair, int interpreter);
	
	interface OnClickListener {
		void erase(LangPair pair);
		
		void chooseLang(LangPair pair, int lang, String otherLang);
		
		void changeInterpreter(LangPair pair, int pos);
	}
}
