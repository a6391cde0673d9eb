/*
 * A six-box code entry widget: it inflates a layout holding six EditText boxes, mirrors each box's
 * text into the digits array, and joins those entries in getCode. Focus callbacks record the
 * active box number in whoHasFocus. afterTextChanged uses that number to pick which box to copy
 * into digits and which box to focus next. The key listener clears the box and steps back on
 * delete, and overwrites an already filled box on a digit key. setCode fills or clears all six
 * boxes at once, and onLayout shrinks the boxes when six of them would overflow the view's width.
 */
package com.zallatra.zallatra.misc

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.zallatra.zallatra.R

/**
 * The widget itself is the text, key and focus listener for all six boxes. Key and focus callbacks
 * tell the boxes apart by view id, while text callbacks rely on whoHasFocus.
 */
class VerifyCodeFrag
        : ConstraintLayout, TextWatcher, View.OnKeyListener, View.OnFocusChangeListener {
    // 1-based number of the box that last reported a focus change. While it is 0, afterTextChanged
    // matches no branch and ignores every edit.
    private var whoHasFocus: Int = 0
    // View.inflate with this as root attaches the layout's children to this ConstraintLayout and
    // returns this view, so mainView refers to the widget itself.
    private lateinit var mainView: View
    // Index i holds the text of box i+1. Entries stay null until that box's text changes while it
    // has focus, or setCode runs.
    private val digits: Array<String?> = arrayOfNulls<String>(6)
    // Assigned once in initializeView, which runs from the constructor, so they are set before any
    // listener or public method can use them.
    private lateinit var etDigit1: EditText
    private lateinit var etDigit2: EditText
    private lateinit var etDigit3: EditText
    private lateinit var etDigit4: EditText
    private lateinit var etDigit5: EditText
    private lateinit var etDigit6: EditText

    // @JvmOverloads generates the one-, two- and three-argument constructors, including the
    // context-plus-attributes form that layout inflation calls.
    @JvmOverloads
    constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) :
            super(context, attributeSet, defStyle) {
        init(attributeSet)
    }

    private fun init(attrs: AttributeSet?) {
        mainView = View.inflate(context, R.layout.fragment_entry_code, this)
        initializeView(mainView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            val layoutParams = etDigit1.layoutParams
            // Only etDigit1's width is tested, and only a fixed pixel width can trigger shrinking,
            // because MATCH_PARENT and WRAP_CONTENT are negative. Example: at 600 px wide with 120
            // px boxes, 720 exceeds 600, so every box becomes 100 by 100. Reassigning layoutParams
            // requests another layout pass, and then 6 × 100 no longer exceeds 600, so the
            // shrinking stops.
            val viewWidth = Math.abs(right - left)
            // Shrink the digit boxes so that all six fit into the available width
            if (viewWidth > 0 && layoutParams.width * 6 > viewWidth) {
                val digitWidth = viewWidth / 6
                layoutParams.width = digitWidth
                layoutParams.height = digitWidth
                etDigit1.layoutParams = layoutParams
                val layoutParams2 = etDigit2.layoutParams
                layoutParams2.width = digitWidth
                layoutParams2.height = digitWidth
                etDigit2.layoutParams = layoutParams2
                val layoutParams3 = etDigit3.layoutParams
                layoutParams3.width = digitWidth
                layoutParams3.height = digitWidth
                etDigit3.layoutParams = layoutParams3
                val layoutParams4 = etDigit4.layoutParams
                layoutParams4.width = digitWidth
                layoutParams4.height = digitWidth
                etDigit4.layoutParams = layoutParams4
                val layoutParams5 = etDigit5.layoutParams
                layoutParams5.width = digitWidth
                layoutParams5.height = digitWidth
                etDigit5.layoutParams = layoutParams5
                val layoutParams6 = etDigit6.layoutParams
                layoutParams6.width = digitWidth
                layoutParams6.height = digitWidth
                etDigit6.layoutParams = layoutParams6
            }
        }
    }
    // Null entries add nothing, so the result may be shorter than six characters. If only boxes 1
    // and 2 hold "4" and "9", the result is "49". If nothing was typed, it is "".
    fun getCode(): String {
        var codeEntered = ""

        digits.forEach {
            codeEntered += it ?: ""
        }
        return codeEntered
    }

    // Only lengths 6 and 0 are accepted; any other length is ignored without any change. An empty
    // value sets every entry and box to "". Each character is trimmed, so a space becomes "".
    // Every setText call fires afterTextChanged, which reads the box numbered whoHasFocus, not
    // necessarily the box being set, and may move focus.
    fun setCode(value: String) {
        if (value.length == 6 || value.length == 0) {
            for (i in 0..5) {
                if (value.length > 0) {
                    digits[i] = value.subSequence(i, i+1).toString().trim()
                } else {
                    digits[i] = ""
                }

                when (i) {
                    0 -> {
                        etDigit1.setText(digits[i])
                    }
                    1 -> {
                        etDigit2.setText(digits[i])
                    }
                    2 -> {
                        etDigit3.setText(digits[i])
                    }
                    3 -> {
                        etDigit4.setText(digits[i])
                    }
                    4 -> {
                        etDigit5.setText(digits[i])
                    }
                    5 -> {
                        etDigit6.setText(digits[i])
                    }
                }
            }
        }
    }

    // The six ids must exist in the inflated layout, because the listeners are attached right
    // after the lookups.
    private fun initializeView(view: View) {
        etDigit1 = view.findViewById(R.id.et_digit1)
        etDigit2 = view.findViewById(R.id.et_digit2)
        etDigit3 = view.findViewById(R.id.et_digit3)
        etDigit4 = view.findViewById(R.id.et_digit4)
        etDigit5 = view.findViewById(R.id.et_digit5)
        etDigit6 = view.findViewById(R.id.et_digit6)
        setListeners()
    }

    private fun setListeners() {
        etDigit1.addTextChangedListener(this)
        etDigit2.addTextChangedListener(this)
        etDigit3.addTextChangedListener(this)
        etDigit4.addTextChangedListener(this)
        etDigit5.addTextChangedListener(this)
        etDigit6.addTextChangedListener(this)

        etDigit1.setOnKeyListener(this)
        etDigit2.setOnKeyListener(this)
        etDigit3.setOnKeyListener(this)
        etDigit4.setOnKeyListener(this)
        etDigit5.setOnKeyListener(this)
        etDigit6.setOnKeyListener(this)

        etDigit1.onFocusChangeListener = this
        etDigit2.onFocusChangeListener = this
        etDigit3.onFocusChangeListener = this
        etDigit4.onFocusChangeListener = this
        etDigit5.onFocusChangeListener = this
        etDigit6.onFocusChangeListener = this
    }

    // hasFocus is not checked, so a box that loses focus also overwrites whoHasFocus. The value
    // that remains comes from whichever of the two callbacks runs last.
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (v.id) {
            R.id.et_digit1 -> {
                whoHasFocus = 1
            }

            R.id.et_digit2 -> {
                whoHasFocus = 2
            }

            R.id.et_digit3 -> {
                whoHasFocus = 3
            }

            R.id.et_digit4 -> {
                whoHasFocus = 4
            }

            R.id.et_digit5 -> {
                whoHasFocus = 5
            }

            R.id.et_digit6 -> {
                whoHasFocus = 6
            }
        }
    }

    // Only afterTextChanged does work; the other two TextWatcher callbacks are required by the
    // interface.
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

    // s is ignored, so whichever box changed, the text is read from the box numbered whoHasFocus.
    // requestFocus on the next box fires onFocusChange, which moves whoHasFocus ahead so the next
    // typed character is stored in the right slot.
    override fun afterTextChanged(s: Editable) {
        when (whoHasFocus) {
            1 -> {
                // The text is stored even when empty, so a deleted digit leaves the code; only
                // non-empty text moves focus forward. The last box has no box after it.
                digits[0] = etDigit1.text.toString()
                if (etDigit1.text.toString().isNotEmpty()) {
                    etDigit2.requestFocus()
                }
            }

            2 -> {
                digits[1] = etDigit2.text.toString()
                if (etDigit2.text.toString().isNotEmpty()) {
                    etDigit3.requestFocus()
                }
            }

            3 -> {
                digits[2] = etDigit3.text.toString()
                if (etDigit3.text.toString().isNotEmpty()) {
                    etDigit4.requestFocus()
                }
            }

            4 -> {
                digits[3] = etDigit4.text.toString()
                if (etDigit4.text.toString().isNotEmpty()) {
                    etDigit5.requestFocus()
                }
            }

            5 -> {
                digits[4] = etDigit5.text.toString()
                if (etDigit5.text.toString().isNotEmpty()) {
                    etDigit6.requestFocus()
                }
            }

            6 -> {
                digits[5] = etDigit6.text.toString()
            }
        }
    }

    // Returns true only for a delete press on one of the six boxes, which stops the EditText's own
    // delete handling. Digit presses fall through to false, so the box still processes the key
    // after this method returns.
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

        if (event.action == KeyEvent.ACTION_DOWN) {

            if (keyCode == KeyEvent.KEYCODE_DEL) {
                when (v.id) {
                    R.id.et_digit1 -> {
                        // Clearing the box fires afterTextChanged, which stores "" for the focused
                        // box. Box 1 has no earlier box to step back to.
                        etDigit1.setText("")
                        return true
                    }

                    R.id.et_digit2 -> {
                        // After the box is cleared, focus steps back one box, so repeated delete
                        // presses walk the cursor toward box 1. The same pattern repeats for boxes
                        // 3 to 6.
                        etDigit2.setText("")
                        if (etDigit2.text.toString().isEmpty())
                            etDigit1.requestFocus()
                        return true
                    }

                    R.id.et_digit3 -> {
                        etDigit3.setText("")
                        if (etDigit3.text.toString().isEmpty())
                            etDigit2.requestFocus()
                        return true
                    }

                    R.id.et_digit4 -> {
                        etDigit4.setText("")
                        if (etDigit4.text.toString().isEmpty())
                            etDigit3.requestFocus()
                        return true
                    }

                    R.id.et_digit5 -> {
                        etDigit5.setText("")
                        if (etDigit5.text.toString().isEmpty())
                            etDigit4.requestFocus()
                        return true
                    }

                    R.id.et_digit6 -> {
                        etDigit6.setText("")
                        if (etDigit6.text.toString().isEmpty())
                            etDigit5.requestFocus()
                        return true
                    }
                }
            } else if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
                when (v.id) {
                    R.id.et_digit1 -> {
                        if (etDigit1.text.toString().isNotEmpty()) {
                            // Key codes 0 to 9 are consecutive, so subtracting KEYCODE_0 gives the
                            // pressed digit; KEYCODE_7 becomes "7". This replaces the box's
                            // existing text, and an empty box is left for the EditText to fill.
                            etDigit1.setText((keyCode - KeyEvent.KEYCODE_0).toString())
                        }
                    }

                    R.id.et_digit2 -> {
                        if (etDigit2.text.toString().isNotEmpty()) {
                            etDigit2.setText((keyCode - KeyEvent.KEYCODE_0).toString())
                        }
                    }

                    R.id.et_digit3 -> {
                        if (etDigit3.text.toString().isNotEmpty()) {
                            etDigit3.setText((keyCode - KeyEvent.KEYCODE_0).toString())
                        }
                    }

                    R.id.et_digit4 -> {
                        if (etDigit4.text.toString().isNotEmpty()) {
                            etDigit4.setText((keyCode - KeyEvent.KEYCODE_0).toString())
                        }
                    }

                    R.id.et_digit5 -> {
                        if (etDigit5.text.toString().isNotEmpty()) {
                            etDigit5.setText((keyCode - KeyEvent.KEYCODE_0).toString())
                        }
                    }

                    R.id.et_digit6 -> {
                        if (etDigit6.text.toString().isNotEmpty()) {
                            etDigit6.setText((keyCode - KeyEvent.KEYCODE_0).toString())
                        }
                    }
                }
            }
        }
        // Key-up events, unhandled keys and digit presses all reach this line and are left to the
        // view's default handling.
        return false
    }
}
