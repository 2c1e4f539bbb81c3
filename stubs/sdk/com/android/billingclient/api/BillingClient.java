// Stand-in for Google Play Billing Library's BillingClient (com.android.billingclient.api), with only
// the calls the SDK makes. It talks to no store: it connects at once, lists every product it is asked
// about, and answers each billing flow as cancelled by the user (nothing is paid). Only a test's own
// call to setNextPurchase makes the next billing flow answer a purchase carrying that token.
// Results reach the listeners on the main looper, as the real library delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** Token of the purchase the next billing flow answers; null answers "user cancelled". */
    private static String nextPurchaseToken;
    /** Purchase tokens consumed, in order. */
    public static final List<String> consumedTokens = Collections.synchronizedList(new ArrayList<String>());

    /** A test's call: the next billing flow answers a completed purchase with this token. */
    public static synchronized void setNextPurchase(String purchaseToken) {
        nextPurchaseToken = purchaseToken;
    }

    private static synchronized String takeNextPurchase() {
        String token = nextPurchaseToken;
        nextPurchaseToken = null;
        return token;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Ready is set at once here and onBillingServiceDisconnected is never called, unlike Play
     * Billing, which first binds to the Play Store service and can report a lost connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        if (!ready) {
            post(listener, new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected."),
                    new ArrayList<ProductDetails>());
            return;
        }
        // Every id asked for gets details here, while Play Billing returns details only for
        // products set up for the app and leaves out the rest.
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        post(listener, new BillingResult(BillingResponseCode.OK, ""), details);
    }

    private void post(final ProductDetailsResponseListener listener, final BillingResult result,
                      final List<ProductDetails> details) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, details);
            }
        });
    }

    /**
     * The activity is ignored and no purchase screen appears in this stub, while Play Billing
     * shows the store's purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
        }
        final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final String token = takeNextPurchase();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
                } else {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(new Purchase(productId, token, Purchase.PurchaseState.PURCHASED));
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result;
        if (!ready) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
        } else {
            // Any token is consumed with OK here, even one never bought or already consumed, where
            // Play Billing answers ITEM_NOT_OWNED.
            consumedTokens.add(params.purchaseToken);
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }
}
