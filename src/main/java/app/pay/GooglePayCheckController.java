/*
 * Shows a pay-check screen that starts a Google Play Billing purchase for the order passed in the
 * launching intent. createView stores the order and this view in the shared GooglePay instance and
 * rebinds its billing client to the current activity. It then starts the purchase at once or
 * connects first through a PurchaseConnectionCallback. onViewCreated wires the cancel text to
 * report a canceled result, relying on order and controller set in createView.
 */
package app.pay;

import app.util.ApkChannelReader;

import app.login.view.BaseView;
import app.login.view.ViewStack;
import app.report.PerformanceTag;
import app.report.TagManager;
import app.sdk.diagnostics.AppContext;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.lang.ref.WeakReference;

/**
 * google互动支付中间页
 */

public class GooglePayCheckController extends BaseView{

    public TextView cancelView;
    public BaseView controller;
    public PayOrderInfo order;

    public GooglePayCheckController(ViewStack stack) {
        super(stack);
    }

    @Override
    public View createView(Activity activity) {
        // Lets the anonymous click listener in onViewCreated reach this view's app context.
        controller = this;

        View rootView = LayoutInflater.from(activity).inflate(ApkChannelReader.getLayoutId(getAppContext(),"bdp_view_controller_google_pay_check"), null);
        cancelView = rootView.findViewById(ApkChannelReader.getViewId(getAppContext(),"tv_cancel"));
        // Read from the "order" extra; later steps use order.orderId, so it must be present.
        order = activity.getIntent().getParcelableExtra("order");
        AppContext.getInstance(getActivity()).reportEvent("bd_sdk_pay_start");//上报 支付开始

        GooglePay pay = GooglePay.instance;
        pay.currentOrder = order;
        // Held only weakly, so the singleton does not keep this screen alive.
        pay.viewRef = new WeakReference<>(this);
        pay.purchaseCompleted = false;
        // A billing client must already exist from an earlier init() call.
        if (pay.billingClient == null) {
            throw new RuntimeException("please call init() method in your GameActivity first");
        }
        Activity current = getActivity();
        // An unsupported device is only tagged as a failure; the flow still continues.
        if (!ApkChannelReader.isGooglePlaySupported(current)) {
            TagManager.addTag(current, PerformanceTag.create(57).setStatus(PayStatus.fail, "your device can not support google pay", order.orderId));
        }
        // Rebuild the billing client when it is bound to another activity
        if (pay.billingClient == null || current != pay.activityRef.get()) {
            pay.activityRef = new WeakReference<>(current);
            pay.billingClient = BillingClient.newBuilder(pay.activityRef.get()).setListener(pay.purchasesUpdatedListener).enablePendingPurchases().build();
        }
        pay.shouldConnect = true;
        GooglePay.lastPurchase = null;
        // A ready client purchases now; otherwise state 1 with a ready client calls onConnected,
        // state 1 or 0 without one starts a connection, and any other state fails at once.
        if (pay.billingClient.isReady()) {
            pay.startPurchase(this, order);
        } else if (pay.shouldConnect) {
            PurchaseConnectionCallback callback = new PurchaseConnectionCallback(pay, order, this);
            if (pay.connectionState.get() == 1 && pay.billingClient.isReady()) {
                callback.onConnected();
            } else if (pay.connectionState.get() == 1 && !pay.billingClient.isReady()) {
                pay.startConnection(callback);
            } else if (pay.connectionState.get() == 0) {
                pay.startConnection(callback);
            } else {
                callback.onFailed("");
            }
        } else {
            TagManager.addTag(pay.viewRef.get().getAppContext(), PerformanceTag.create(57).setStatus(PayStatus.fail, "connect google play failed", order.orderId));
            setResult(-3002, getAppContext().getString(ApkChannelReader.getStringId(getAppContext(), "bdp_pay_failed")), order);
        }

        return rootView;
    }


    @Override
    public void onViewCreated(Activity activity, View view) {
        super.onViewCreated(activity, view);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports result -3001 with the localized canceled message and the current order.
                stack.setResult(-3001, controller.getAppContext().getString(ApkChannelReader.getStringId(controller.getAppContext(),"bdp_pay_canceled")), order);
            }
        });
    }




}
