/*
 * Shows the languages given in its arguments as a three-column grid and passes a tapped language
 * key to a ChooseLangHandler. onCreate finds the handler and reads the list. onCreateView builds
 * the RecyclerView with a LangNewAdapter that reports taps back through clicked. Create it with
 * newInstance, since items is only set from the arguments.
 */
package com.zallatra.zallatra.fragmnets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zallatra.zallatra.R
import com.zallatra.zallatra.adapter.LangNewAdapter
import com.zallatra.zallatra.adapter.LangNewAdapterInterface
import com.zallatra.zallatra.handlers.ChooseLangHandler
import com.zallatra.zallatra.model.LangNew

/**
 * A fragment representing a list of Items.
 */
class LangListFragment : Fragment(), LangNewAdapterInterface {

    private lateinit var items: List<LangNew>
    private var parent: ChooseLangHandler? = null
    private lateinit var listView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The handler is looked up in order: the first child of a NavHostFragment parent, then the
        // parent fragment itself, then the activity. If none of them implements ChooseLangHandler,
        // parent stays null.
        val parentFragment: NavHostFragment? = parentFragment as? NavHostFragment
        if (parentFragment != null) {
            parent = parentFragment.childFragmentManager.fragments[0] as? ChooseLangHandler
        }
        if (parent == null) {
            parent = this.parentFragment as? ChooseLangHandler
            if (parent == null) {
                parent = activity as? ChooseLangHandler
            }
        }
        arguments?.let {
            // The !! throws if the bundle lacks the list. With no arguments at all, items stays
            // unset and onCreateView throws.
            items = it.getParcelableArrayList(ARG_LIST_VALUES)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_lang_list, container, false)

        listView = view.findViewById(R.id.list)
        with(listView) {
            layoutManager = GridLayoutManager(context, 3)
            // this@LangListFragment is needed because inside with(listView) "this" refers to the
            // RecyclerView.
            adapter = LangNewAdapter(items, "").also { it.setOnClickListener(this@LangListFragment) }
        }

        return view
    }


    companion object {


        const val ARG_LIST_VALUES = "list_values"

        @JvmStatic
        fun newInstance(values: ArrayList<LangNew>) =
                LangListFragment().apply {
                    arguments = Bundle().apply {
                        putParcelableArrayList(ARG_LIST_VALUES, values)
                    }
                }
    }

    override fun clicked(key: String) {
        // A tap is dropped when onCreate found no handler.
        parent?.onChooseLang(key)
    }
}
