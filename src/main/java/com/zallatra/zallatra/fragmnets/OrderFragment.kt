/*
 * Runs an interpreting-order form on two screens, loading its languages from a server and posting
 * the finished order to it. The first screen takes the start date and time, the duration, the
 * number of listeners and a list of language pairs; the second takes phone, email, a comment and
 * agreement to the policy. The steps run in this order: language list, adapter and
 * LangListFragment, then pair editing through chooseLang and onChooseLang, then trimming and the
 * switch of screens, then validation, the FCM token and saveOrder. All steps share lanPairs,
 * startDate and the isFirstScreen and isShowLangList flags, and isCanBack reads those flags to
 * undo one step per back press.
 */
package com.zallatra.zallatra.fragmnets

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.google.firebase.messaging.FirebaseMessaging
import com.zallatra.zallatra.ExpandedActivity
import com.zallatra.zallatra.R
import com.zallatra.zallatra.adapter.LangPairAdapter
import com.zallatra.zallatra.adapter.LangPairAdapterInterface
import com.zallatra.zallatra.handlers.ChooseLangHandler
import com.zallatra.zallatra.misc.HelperFactory
import com.zallatra.zallatra.model.FailError
import com.zallatra.zallatra.model.Lang
import com.zallatra.zallatra.model.LangNew
import com.zallatra.zallatra.model.LangPair
import com.zallatra.zallatra.model.Order
import com.zallatra.zallatra.model.ResponseHeader
import com.zallatra.zallatra.serverrequest.RequestApi

import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone

import kotlin.jvm.JvmStatic

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A simple [Fragment] subclass.
 * Use the [OrderFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class OrderFragment : ZallatraFragment(), View.OnClickListener, LangPairAdapterInterface, ChooseLangHandler {
    /**
     * Created on first use by prepareLangList or saveOrder, and reused after that.
     */
    private var orderApi: RequestApi? = null
    private var agoraApi: RequestApi? = null

    /**
     * isPleaseWait records whether dPleaseWait is on screen, so that pleaseWait never stacks two
     * dialogs and never dismisses one that is absent.
     */
    private var dPleaseWait: ProgressDialog? = null
    private var isPleaseWait = false

    /**
     * startDate is the chosen start that saveOrder sends as order.date; tomorrowDate is the
     * earliest start allowed, and the date and time pickers clamp to it.
     */
    private lateinit var startDate: Calendar
    private lateinit var tomorrowDate: Calendar

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var rvLangPairs: RecyclerView

    private lateinit var lanPairsAdapter : LangPairAdapter
    private lateinit var langListFragment : LangListFragment
    /**
     * Initialized only when the language list arrives; onClick checks this before using it.
     * Several methods reload it from lanPairsAdapter.items before they change it, so the adapter's
     * list is the one that counts.
     */
    private lateinit var lanPairs : MutableList<LangPair>

    private lateinit var tiOrderEmail: TextInputLayout
    private lateinit var tiOrderPhone: TextInputLayout
    private lateinit var tiOrderComment: TextInputLayout

    private lateinit var cbOrderPolicy: CheckBox

    private lateinit var btnOrderComplete: MaterialButton

    private lateinit var clOrderContacts: View
    private lateinit var clFirstScreen: View

    /**
     * Server languages; the entries at index 0 and 1 become the default pair, so at least two are
     * needed.
     */
    lateinit var langs : ArrayList<LangNew>

    /**
     * True while langListFragment is added on top of this fragment.
     */
    private var isShowLangList = false

    /**
     * whichLang and currentLangPair carry the open choice from chooseLang to onChooseLang.
     */
    private var whichLang = 0
    private lateinit var currentLangPair : LangPair
    private var isFirstScreen = true
    /**
     * Returns false when it has handled the back step itself. The contacts screen is undone first,
     * and the open language list only on a later press.
     */
    override fun isCanBack(): Boolean {
        if (!isFirstScreen) {
            clOrderContacts.visibility = View.GONE
            clFirstScreen.visibility = View.VISIBLE
            isFirstScreen = true
            return false
        }

        if (isShowLangList) {
            val t = parentFragmentManager.beginTransaction()
                t.remove(langListFragment)
                t.commit()
            isShowLangList = false
            return false
        }

        return true
    }

    /**
     * Sets the lower bound to the next whole hour: at 14:37:12 it adds one hour to get 15:37:12,
     * then zeroes minutes, seconds and millis to give 15:00:00. startDate begins at that bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val now = Date().time
        tomorrowDate = Calendar.getInstance()
        tomorrowDate.timeInMillis = now

        tomorrowDate.add(Calendar.HOUR, 1)
        tomorrowDate.set(Calendar.MINUTE, 0)
        tomorrowDate.set(Calendar.SECOND, 0)
        tomorrowDate.set(Calendar.MILLISECOND, 0)

        startDate = Calendar.getInstance()
        startDate.timeInMillis = tomorrowDate.timeInMillis
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_order, container, false)

        // These views and buttons all route to onClick, which tells them apart by id.
        view.findViewById<View>(R.id.datePickLayout).setOnClickListener(this)
        view.findViewById<View>(R.id.timePickLayout).setOnClickListener(this)


        tvDate = view.findViewById(R.id.tvDate)
        tvTime = view.findViewById(R.id.tvTime)

        view.findViewById<View>(R.id.clAddLangPair).setOnClickListener(this)
        rvLangPairs = view.findViewById(R.id.rvLangPairs)

        view.findViewById<View>(R.id.btnToOrder).setOnClickListener(this)

        tiOrderPhone = view.findViewById(R.id.tiOrderPhone)
        tiOrderEmail = view.findViewById(R.id.tiOrderEmail)
        tiOrderComment = view.findViewById(R.id.tiOrderComment)
        cbOrderPolicy = view.findViewById(R.id.cbOrderPolicy)

        btnOrderComplete = view.findViewById(R.id.btnOrderComplete)
        btnOrderComplete.setOnClickListener(this)

        clOrderContacts = view.findViewById(R.id.clOrderContacts)
        clFirstScreen = view.findViewById(R.id.clFirstScreen)


        // Must follow the lookups, because it uses the input fields, the checkbox and
        // btnOrderComplete.
        prepareSpecialFields()

        return view
    }

    private fun prepareSpecialFields() {
        val email = tiOrderEmail.editText
        // The saved email from a previous order, or an empty field.
        email?.setText(HelperFactory.getAppSettings(getString(R.string.USER_EMAIL)) ?: "")


        val sPhoneCode = HelperFactory.getPhoneCode()
        var phone = HelperFactory.getAppSettings(getString(R.string.USER_PHONE))
        // With no saved phone, the field is filled from a template that contains the country code.
        if (phone == null || phone == "") {
            phone = getString(R.string.orders_phone_format_template, sPhoneCode)
        }
        tiOrderPhone.editText?.setText(phone)
        tiOrderPhone.hint = getString(R.string.orders_phone_format_hint, sPhoneCode)



        // The policy resource goes through a format pass with no arguments before it is parsed as
        // HTML.
        val html = Formatter().format(resources.getString(R.string.orders_policy)).toString()
        var fromHtml: Spanned? = null
        // API 24 and later take the mode flag; older releases only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fromHtml = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            fromHtml = Html.fromHtml(html)
        }
        cbOrderPolicy.text = fromHtml
        // Makes the links inside the checkbox label tappable.
        cbOrderPolicy.movementMethod = LinkMovementMethod.getInstance()

        // The finish button stays enabled only while the policy box is ticked.
        cbOrderPolicy.setOnCheckedChangeListener { compoundButton, b -> btnOrderComplete.isEnabled = b}

        // Each field is checked when it loses focus, so the error shows before the user taps
        // finish.
        tiOrderPhone.editText?.setOnFocusChangeListener { view, b -> if (!b) {this.validCellPhone()} }

        tiOrderEmail.editText?.setOnFocusChangeListener { view, b -> if (!b) {this.validEmailAddress()} }

        // contacts of a user who has already ordered are locked
        if (HelperFactory.getAppSettings(R.string.USER_WAS_ORDER) != "") {
            tiOrderPhone.isEnabled = false
            tiOrderEmail.isEnabled = false
        }

    }

    /**
     * Fetches the languages, then builds the first default pair and the adapter. The wait dialog
     * covers the request.
     */
    private fun prepareLangList() {
        if(orderApi == null) {
            orderApi = RequestApi.create(true)
        }
        val rLangList = orderApi!!.getLangList()
        pleaseWait(true)
        rLangList.enqueue(object : Callback<ResponseHeader<ArrayList<LangNew>>> {
            override fun onFailure(
                call: Call<ResponseHeader<ArrayList<LangNew>>>,
                t: Throwable
            ) {
                // The dialog is hidden before the isAdded check, so it never stays up after a late
                // answer.
                pleaseWait(false)
                // an answer that comes after the screen was left has nothing to show it
                if (!isAdded) return
                showError(getString(R.string.server_connection_error))
            }

            override fun onResponse(
                call: Call<ResponseHeader<ArrayList<LangNew>>>,
                response: Response<ResponseHeader<ArrayList<LangNew>>>
            ) {
                pleaseWait(false)
                if (!isAdded) return
                // Only HTTP 200 with a body counts; the body's status field is not looked at here.
                if (response.code() == 200 && response.body() != null) {
                    langs = response.body()?.data!!
                    // The list starts with one pair made from the first two server languages.
                    lanPairs = mutableListOf(LangPair(langs[0].id!!, langs[1].id!!))
                    // The adapter and langListFragment come into being only here, so onClick and
                    // chooseLang can use them only after a successful load.
                    prepareAdapter()
                } else {
                    showError(getString(R.string.server_connection_error))
                }
            }
        })
    }

    /**
     * Collects the form into an Order and posts it. What happens next depends on the status in the
     * reply header.
     */
    private fun saveOrder() {
        if (orderApi == null) {
            orderApi = RequestApi.create(true)
        }

        val order = Order()
        order.date = this.startDate.timeInMillis

        // Empty means 1, and any value below 1 is raised to 1: "" gives 1, "0" gives 1, "3" gives
        // 3.
        val duration = view?.findViewById<TextInputLayout>(R.id.tiDuration)!!.editText?.text.toString()
        var iduration = if (duration == "") 1
            else duration.toInt()

        order.duration = if (iduration < 1) 1 else iduration

        // The listener count follows the same rule as the duration.
        val alisteners = view?.findViewById<TextInputLayout>(R.id.tiListeners)!!.editText?.text.toString()
        var lisiteners = if (alisteners == "") 1
            else alisteners.toInt()

        order.listeners = if (lisiteners < 1) 1 else lisiteners

        order.comment =  tiOrderComment.editText?.text.toString()

        order.phone = tiOrderPhone.editText?.text.toString()

        val email = tiOrderEmail.editText?.text.toString()
        // Email is lowercased and trimmed; the phone goes as typed.
        order.email = email.lowercase(Locale.getDefault()).trim()


        // These pairs were already cleaned by trimPairs when the user moved to the contacts
        // screen.
        val langPairs : List<LangPair> = lanPairsAdapter.items
        order.langPairs = langPairs.toTypedArray()

        val rOrder = orderApi!!.createOrder(order)

        pleaseWait(true)

        rOrder.enqueue(object : Callback<ResponseHeader<Order>> {
            override fun onFailure(call: Call<ResponseHeader<Order>>, t: Throwable) {
                pleaseWait(false)
                if (!isAdded) return
                showError(getString(R.string.server_connection_error))
            }

            override fun onResponse(call: Call<ResponseHeader<Order>>, response: Response<ResponseHeader<Order>>) {
                pleaseWait(false)
                if (response.code() == 200 && response.body() != null) {

                    val header = response.body()
                    if (header != null){
                        // On success the server's copy of phone and email is saved with the
                        // ordered flag, and prepareSpecialFields later prefills these contacts and
                        // locks them.
                        if (header.status == "success") {
                            //save params
                            val order2 = response.body()?.data
                            if (order2 != null) {
                                HelperFactory.setAppSettings(R.string.USER_WAS_ORDER, "1")
                                HelperFactory.setAppSettings(R.string.USER_PHONE, order2.phone)
                                HelperFactory.setAppSettings(R.string.USER_EMAIL, order2.email)
                                goToOrderList()
                            }else{
                                showError(getString(R.string.orders_error))
                            }
                        }else if (header.status == "error"){
                            // Code 489 has its own message; any other error shows the server's
                            // error text.
                            if (header.code  == 489) {
                                showError(getString(R.string.orders_error_489))
                            }else {
                                showError(header.error)
                            }
                        }else{//fail
                            // Any other status is treated as fail, and only the first fail entry
                            // is shown.
                            val fail = header.fail
                            if (fail != null && fail.isNotEmpty()) {
                                showFail(fail[0])
                            }else{
                                showError(getString(R.string.orders_error))
                            }
                        }
                    }else{
                        showError(getString(R.string.orders_error))
                    }
                }else{
                    showError(getString(R.string.orders_error))
                }
            }

        })
    }

    /**
     * Requires the host activity to be an ExpandedActivity.
     */
    fun goToOrderList() {
        (activity as ExpandedActivity).goToOrders()
    }

    /**
     * Shows the failure as "id->message". It does nothing once the fragment is detached and has no
     * context.
     */
    fun showFail(error: FailError) {
        val context = context
        if (context != null) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(getString(R.string.dialog_error_title))
            builder.setMessage("${error.id}->${error.message}")
            builder.setPositiveButton(
                getString(R.string.qr_dialog_ok)
            ) { dialog, id -> dialog.dismiss() }

            val dialog = builder.create()
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()
        }
    }

    /**
     * Same dialog as showFail, but with a ready message.
     */
    fun showError(error: String) {
        val context = context
        if (context != null) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(getString(R.string.dialog_error_title))
            builder.setMessage(error)
            builder.setPositiveButton(
                getString(R.string.qr_dialog_ok)
            ) { dialog, id -> dialog.dismiss() }

            val dialog = builder.create()
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()
        }
    }

    /**
     * Calls are idempotent: two show calls give one dialog, and a hide with nothing shown does
     * nothing.
     */
    fun pleaseWait(isShow: Boolean) {
        if (isShow && !isPleaseWait) {
            dPleaseWait = ProgressDialog.show(context, "", getString(R.string.dialog_please_wait), true)
            dPleaseWait!!.setCancelable(false)
            dPleaseWait!!.show()
            isPleaseWait = true
        } else if (!isShow && isPleaseWait) {
            dPleaseWait!!.dismiss()
            isPleaseWait = false
        }
    }

    fun prepareAdapter() {

        // The list fragment is built once from langs and reused each time chooseLang opens it.
        langListFragment = LangListFragment.newInstance(langs)

        val llm = LinearLayoutManager(rvLangPairs.context)
        rvLangPairs.layoutManager = llm
        // From here on the adapter holds the working list, which other methods read back through
        // items.
        lanPairsAdapter = LangPairAdapter(lanPairs)
        lanPairsAdapter.setOnClickListener( this )

        val dividerItemDecoration = DividerItemDecoration(
            rvLangPairs.context,
            llm.orientation
        )
        rvLangPairs.addItemDecoration(dividerItemDecoration)
        rvLangPairs.adapter = lanPairsAdapter
    }

    /**
     * Opens the language list for one side of a pair. The chosen key comes back through
     * onChooseLang.
     */
    override fun chooseLang(item: LangPair, which: Int, exclude: String) {
        lanPairs = lanPairsAdapter.items

        currentLangPair = item
        // FIRST_LANG means the first language of the pair; any other value means the second.
        whichLang = which
        // The list goes into the container that holds this fragment's view, on top of this screen.
        val view = (this.view as ViewGroup).parent as View

        parentFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .add(view.id, langListFragment, "langs")
            .show(langListFragment)
            .commit()


        isShowLangList = true
    }

    override fun changeInterpreter(item: LangPair, interpreter: Int) {
    }

    override fun erase(item: LangPair) {
    }

    /**
     * Closes the list and writes the key into the remembered pair. The pair is changed in place,
     * then stored back at its index and the adapter refreshed.
     */
    override fun onChooseLang(key: String) {
        val t = parentFragmentManager.beginTransaction()
        t.remove(langListFragment)
        t.commit()
        isShowLangList = false

        // Matches the value given in chooseLang: FIRST_LANG sets firstLang, anything else sets
        // secondLang.
        if (whichLang == LangPairAdapterInterface.FIRST_LANG) {
            currentLangPair.firstLang = key
        } else {
            currentLangPair.secondLang = key
        }
        val index = lanPairs.indexOf(currentLangPair)
        lanPairs[index] = currentLangPair
        lanPairsAdapter.updateList(lanPairs)
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Starts the language load and shows the initial start time, which is the lower bound from
        // onCreate.
        prepareLangList()
        showDateTime()

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Formats startDate in the default locale: short date, default time style. It posts to the UI
     * thread so that picker callbacks can call it; nothing happens when there is no activity.
     */
    private fun showDateTime() {
        activity?.runOnUiThread {
            val formatDate = DateFormat.getDateInstance(DateFormat.SHORT)
            val s = formatDate.format(startDate.timeInMillis)
            tvDate.text = s

            val formatTime = DateFormat.getTimeInstance()
            val d = formatTime.format(startDate.timeInMillis)
            tvTime.text = d
        }
    }

    // drops pairs with equal languages and duplicates in either direction
    private fun trimPairs(): Boolean {
        // Builds the cleaned list. Keys have the form "first$second", and checkList stores each
        // kept pair reversed.
        val newList = ArrayList<LangPair>()
        val checkList = ArrayList<String>()
        for (pair in lanPairs) {
            // A pair whose two languages are the same is dropped.
            if (pair.firstLang != pair.secondLang) {
                val s1 = "${pair.firstLang}$${pair.secondLang}"
                // Trace: (en,de) is kept and "de$en" stored; then (de,en) hits that key through
                // s1, and a second (en,de) hits it through s2, so both are dropped.
                if (!checkList.contains(s1)) {
                    val s2 = "${pair.secondLang}$${pair.firstLang}"
                    if (!checkList.contains(s2)) {
                        newList.add(pair)
                        checkList.add(s2)
                    }
                }
            }
        }
        // True when anything was dropped; only then are the list and the adapter replaced.
        val result = newList.size != lanPairs.size
        if (result) {
            lanPairs = newList
            lanPairsAdapter.updateList(lanPairs)
        }
        return result
    }

    /**
     * A cancelable warning with one OK button, using the framework dialog class.
     */
    private fun showAlertDialog(txt: Int) {
        val dialog = android.app.AlertDialog.Builder(context)
            .create()
        dialog.setCancelable(true)
        dialog.setTitle(R.string.dialog_warning)

        dialog.setMessage(getString(txt))

        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(R.string.qr_dialog_ok),
            DialogInterface.OnClickListener { d, _ -> d.dismiss() })

        dialog.show()
    }

    /**
     * Trims first, then moves to contacts only if a pair is left. For example, a list holding only
     * (en,en) trims to empty and shows the warning.
     */
    private fun btnToOrderTapped() {
        trimPairs()
        if (lanPairs.size > 0) {
            isFirstScreen = false
            clFirstScreen.visibility = View.GONE
            clOrderContacts.visibility = View.VISIBLE
        }else{
            showAlertDialog(R.string.orders_no_lang_pairs_error)
        }
    }

    private fun roundDate(cal: Calendar): Long{
        // The picker counts a day by its UTC midnight: 15:00 local on a day becomes 00:00 UTC of
        // that day.
        val day = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // clear() wipes every field, so only year, month and day are left at UTC midnight.
        day.clear()
        day.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        return day.timeInMillis
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.datePickLayout -> {
                // Days before the day of the lower bound are shown disabled and cannot be picked.
                val constraintsBuilder =
                    CalendarConstraints.Builder()
                        .setStart(roundDate(tomorrowDate))
                        .setValidator(DateValidatorPointForward.from(roundDate(tomorrowDate)))

                val datePicker =
                    MaterialDatePicker.Builder.datePicker()
                        .setTitleText("Select date")
                        .setSelection(roundDate(startDate))
                        .setCalendarConstraints(constraintsBuilder.build())
                        .build()
                datePicker.show(childFragmentManager, "datePicker")

                datePicker.addOnPositiveButtonClickListener {
                    // The picker gives only a day, as its UTC midnight. That day is taken, the hour
                    // and minute chosen before are kept and the seconds are zeroed.
                    val picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    picked.timeInMillis = it
                    startDate.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH))
                    startDate.set(Calendar.SECOND, 0)

                    showDateTime()
                }

            }
            R.id.timePickLayout -> {
                // The clock style follows the system 12/24-hour setting, and the picker opens at
                // the chosen hour and minute.
                val isSystem24Hour = android.text.format.DateFormat.is24HourFormat(context)
                val clockFormat = if (isSystem24Hour)
                    TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H
                val picker =
                    MaterialTimePicker.Builder()
                        .setTimeFormat(clockFormat)
                        .setHour(startDate.get(Calendar.HOUR_OF_DAY))
                        .setMinute(startDate.get(Calendar.MINUTE))
                        .setTitleText("Select Appointment time")
                        .build()

                picker.addOnPositiveButtonClickListener {
                    startDate.set(Calendar.HOUR_OF_DAY, picker.hour)
                    startDate.set(Calendar.MINUTE, picker.minute)
                    // an earlier time on the first day gives the lower bound
                    if (startDate.before(tomorrowDate)) startDate.timeInMillis = tomorrowDate.timeInMillis

                    showDateTime()
                }
                picker.show(childFragmentManager, "timePicker")
            }
            R.id.btnToOrder -> {
                // with no languages loaded there is no pair to order
                if (::lanPairs.isInitialized) btnToOrderTapped() else showAlertDialog(R.string.orders_no_lang_pairs_error)
            }
            R.id.btnOrderComplete -> {
                onButtonOrderCompleteTapped()
            }
            R.id.clAddLangPair -> {
                // pairs are made of loaded languages only
                if (!::lanPairsAdapter.isInitialized) return
                lanPairs = lanPairsAdapter.items
                // Adds a default pair from the first two languages and refreshes the list.
                lanPairs.add( LangPair(langs[0].id!!, langs[1].id!!) )
                lanPairsAdapter.updateList(lanPairs)
            }
        }
    }

    /**
     * Checks run in order, so the email is not checked while the phone is invalid. If both pass,
     * the FCM token is fetched first and saveOrder follows.
     */
    private fun onButtonOrderCompleteTapped() {
        if (!validCellPhone() || !validEmailAddress()) {
            return
        }else{
            prepareToken()
        }
    }

    private fun validEmailAddress() : Boolean {
        val sEmail = tiOrderEmail.editText?.text.toString().trim()
        val result = if (sEmail == "") true else !(Patterns.EMAIL_ADDRESS.matcher(sEmail).matches())
        // Turning error display off also clears an old message once the field is valid.
        tiOrderEmail.isErrorEnabled = result
        if (result) {
            tiOrderEmail.error = getString(R.string.orders_email_error)
        }
        return !result
    }

    /**
     * Needs a leading "+", more than 9 characters and a match of Patterns.PHONE. "+12345678" has 9
     * characters and fails; "+123456789" has 10 and goes on to the pattern.
     */
    private fun validCellPhone() : Boolean {
        val sPhone = tiOrderPhone.editText?.text.toString()
        val result = if (!sPhone.startsWith("+") || (sPhone.length <= 9)) true else  !(Patterns.PHONE.matcher(sPhone).matches())
        tiOrderPhone.isErrorEnabled = result
        if (result) {
            tiOrderPhone.error = getString(R.string.orders_phone_error)
        }
        return !result
    }

    /**
     * The order is posted only after a token is obtained, and the token is stored in settings
     * first.
     */
    private fun prepareToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                // On failure no order is sent, and the user is told so.
                Log.w("", "Fetching FCM registration token failed", task.exception)
                showError(getString(R.string.orders_error))
                return@OnCompleteListener
            }

            val token = task.result
            HelperFactory.setAppSettings(R.string.USER_FCM_TOKEN, token)
            saveOrder()
        })
    }

    companion object {
        /**
         * Creates a new instance of this fragment with empty arguments.
         */
        @JvmStatic
        fun newInstance(param1: Lang?, param2: String) =
            OrderFragment().apply {
                arguments = Bundle().apply {

                }
            }

    }
}
