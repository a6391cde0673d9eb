/*
 * Shows the user's orders in a list fetched from the server. When the view is created, it clears
 * the stored order-notification setting and cancels the matching system notification. It then
 * requests the orders behind a progress dialog that cannot be cancelled. A successful reply fills
 * a RecyclerView whose adapter reports row actions back through clicked, which opens a payment
 * link, shares a link or shows a QR overlay. The isShowQR flag links clicked and isCanBack, so a
 * back step closes the overlay before it leaves the screen.
 */
package com.zallatra.zallatra.fragmnets

import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidmads.library.qrgenearator.QRGEncoder

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zallatra.zallatra.R
import com.zallatra.zallatra.adapter.OrderAdapterInterface
import com.zallatra.zallatra.adapter.OrdersAdapter
import com.zallatra.zallatra.misc.HelperFactory
import com.zallatra.zallatra.model.Order
import com.zallatra.zallatra.model.ResponseHeader
import com.zallatra.zallatra.serverrequest.RequestApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Bundle keys that newInstance writes and onCreate reads back into param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [NotificationFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NotificationFragment : ZallatraFragment(), OrderAdapterInterface {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Tracks whether dPleaseWait is on screen, so pleaseWait never opens a second dialog or
     * dismisses one that is not showing.
     */
    private var isPleaseWait = false
    private var dPleaseWait: ProgressDialog? = null
    /**
     * Created on the first getOrders call and reused after that.
     */
    private var orderApi: RequestApi? = null
    /**
     * True only while the QR overlay is visible. clicked sets it and isCanBack clears it.
     */
    private var isShowQR = false
    /**
     * Assigned only in a successful response, and prepareAdapter reads it, so the adapter must be
     * built after the assignment.
     */
    private lateinit var ordersList:List<Order>
    private lateinit var ordersAdapter : OrdersAdapter
    private lateinit var clQRCode: View
    private lateinit var rvOrders: RecyclerView
    private lateinit var imgQRView: ImageView
    private lateinit var topFrameLabel: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * While the overlay shows, a back step hides it and returns false. The next back step returns
     * true.
     */
    override fun isCanBack(): Boolean {
        if (isShowQR) {
            clQRCode.visibility = View.GONE
            isShowQR = false
            return false
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Views are bound before getOrders starts, because its callback reaches rvOrders through
        // prepareAdapter.
        clQRCode = view.findViewById(R.id.clQRCode)
        rvOrders = view.findViewById(R.id.rvOrders)
        imgQRView = view.findViewById(R.id.imgQRView)
        topFrameLabel = view.findViewById(R.id.topFrameLabel)
        topFrameLabel.text = getString(R.string.order_title_my_orders)

        resetNotifications()
        getOrders()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun resetNotifications() {
        // The setting is stored as an empty string. The notification id comes from a string
        // resource, and toInt throws NumberFormatException if that resource is not an integer.
        HelperFactory.setAppSettings(R.string.USER_WAS_ORDER_NOTIFICATION, "")
        val nMgr = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nMgr.cancel(getString(R.string.USER_ORDER_NOTIFICATION_NUMBER).toInt())
    }

    private fun getOrders() {
        // A later call reuses the existing client instead of creating a new one.
        if (orderApi == null) orderApi = RequestApi.create(true)
        val call = orderApi!!.getGetOrders()
        // The dialog opens before the call is queued. Both callbacks close it before the isAdded
        // check, so it also closes if the fragment has left its activity.
        pleaseWait(true)

        call.enqueue(object : Callback<ResponseHeader<ArrayList<Order>>> {
            override fun onResponse(
                call: Call<ResponseHeader<ArrayList<Order>>>,
                response: Response<ResponseHeader<ArrayList<Order>>>
            ) {
                pleaseWait(false)
                // an answer that comes after the screen was left has nothing to show it
                if (!isAdded) return
                // Only status 200 with a body counts as success. Any other code, or an empty body,
                // shows the connection error. A body whose data is null throws at the double-bang.
                if (response.code() == 200 && response.body() != null) {
                    val body = response.body()
                    ordersList = body!!.data!!
                    prepareAdapter()

                } else {
                    showError(getString(R.string.server_connection_error))
                }
            }

            override fun onFailure(call: Call<ResponseHeader<ArrayList<Order>>>, t: Throwable) {
                pleaseWait(false)
                if (!isAdded) return
                showError(getString(R.string.server_connection_error))
            }
        })
    }

    private fun prepareAdapter() {
        rvOrders.apply {
            val linearLayoutManager = LinearLayoutManager(context)
            layoutManager = linearLayoutManager
            ordersAdapter = OrdersAdapter(ordersList)
            // The fragment is passed in as the listener, so row taps arrive in clicked with an
            // action code.
            ordersAdapter.setOnClickListener(this@NotificationFragment)

            // Add divider
            val dividerItemDecoration = DividerItemDecoration(
                rvOrders.context,
                linearLayoutManager.orientation
            )
            addItemDecoration(dividerItemDecoration)
            adapter = ordersAdapter
        }
    }

    /**
     * wtd selects the action: NEED_PAY opens the payment URL, NEED_SHARE shares the conference
     * link, NEED_QR_CODE shows it as a QR code. Other values do nothing.
     */
    override fun clicked(item: Order?, wtd: Int) {
        if (item == null) return
        if (wtd == OrderAdapterInterface.NEED_PAY) {
            // The order's payment URL is opened by whatever app handles ACTION_VIEW for it.
            val uri: Uri = Uri.parse(item.payment.url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } else if (wtd == OrderAdapterInterface.NEED_SHARE) {
            var intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.server_share_url) + item.conference.qrCode
            )
            intent.type = "text/plain"
            // A chooser with a null title makes the system list the apps that can take the text.
            intent = Intent.createChooser(intent, null)
            startActivity(intent)
        } else if (wtd == OrderAdapterInterface.NEED_QR_CODE) {
            // Same text as the share branch: the share URL prefix followed by the conference's
            // qrCode.
            val s = getString(R.string.server_share_url) + item.conference.qrCode
            val manager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = manager.defaultDisplay
            val point = Point()
            display.getSize(point)
            val width = point.x
            val height = point.y
            // Uses three quarters of the shorter screen side, and multiplies before dividing to
            // keep integer precision. For example, 1080 by 2340 gives 1080 * 3 / 4 = 810 pixels.
            val dimen = (if (width < height) width else height) * 3 / 4
            val qr = QRGEncoder(
                s, null,
                "TEXT_TYPE", dimen
            )
            val bitmap = qr.encodeAsBitmap()
            // Setting the flag makes the next back step close this overlay instead of leaving the
            // screen.
            isShowQR = true
            clQRCode.visibility = View.VISIBLE
            imgQRView.setImageBitmap(bitmap)
        }
    }

    fun showError(error: String) {
        // Returns without showing anything if the fragment is no longer attached.
        val context = context ?: return
        val builder = AlertDialog.Builder(
            context
        )
        builder.setTitle(getString(R.string.dialog_error_title))
        builder.setMessage(error)
        builder.setPositiveButton(
            getString(R.string.qr_dialog_ok)
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        val d = builder.create()
        // Asks for the soft keyboard to be shown when the dialog window appears.
        d.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        d.show()
    }

    //Util functions
    fun pleaseWait(isShow: Boolean) {

        // then show please wait dialog
        if (isShow && !isPleaseWait) {
            // Opens an indeterminate dialog with an empty title.
            dPleaseWait = ProgressDialog.show(
                context, "",
                getString(R.string.dialog_please_wait), true
            )
            // The user cannot dismiss it, so only pleaseWait(false) closes it.
            dPleaseWait!!.setCancelable(false)
            dPleaseWait!!.show()
            isPleaseWait = true
        } else if (!isShow && isPleaseWait) {
            dPleaseWait!!.dismiss()
            isPleaseWait = false
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment NotificationFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            NotificationFragment().apply {
                // Arguments set here are kept across fragment recreation and read again in
                // onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
