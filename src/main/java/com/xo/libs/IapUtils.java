/*
 * Connects a Cocos game to Google Play Billing for three fixed one-time products and reports
 * results back to JavaScript. initIapUtils builds the client and connects. A successful connection
 * loads product details into a map and sets isIapInited, which gates purchases and restores.
 * startIAPWithOrderIdAndProductID launches a flow from that map. Results arrive in the
 * purchases-updated listener, which consumes or acknowledges each purchase through
 * handleIapPurchase. Outcomes are sent as window.xo.iapUtils.iapCallback(code, orderId, extra)
 * strings evaluated on the game thread. restorePurchase and onResume query owned purchases. All
 * state is static and shared, including the order id of the latest request.
 */
package com.xo.libs;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lint suppression covers keeping an Activity in a static field, so the activity reference
 * lives as long as this class is loaded.
 */
@SuppressLint("StaticFieldLeak")
public class IapUtils {
    private static final String TAG = "IapUtils";
    /**
     * Captured once in the static initializer. It is used to build the client, to launch billing
     * flows and to post work to the UI thread.
     */
    private static Activity mActivity;
    /**
     * Sent as the second argument of most callbacks. It starts empty and changes only when
     * startIAPWithOrderIdAndProductID passes its init check.
     */
    private static String orderID;
    private static BillingClient billingClient;
    /**
     * Keyed by product id and filled only by queryProductDetails; a product can be bought only if
     * its details are stored here.
     */
    private static Map<String, ProductDetails> mProductDetailsMap;
    /**
     * Becomes true only when a product details query returns OK. It gates purchases and restores
     * and ends the reconnect loop early.
     */
    private static boolean isIapInited;

    static {
        // The static initializer runs on first use of the class, so XO must already hold the
        // activity by then.
        mActivity = XO.getInstance().getActivity();
        orderID = "";
        mProductDetailsMap = new HashMap<>();
        isIapInited = false;
    }


    /**
     * onResume uses billingClient without checking for null, so this must have run before it. The
     * other public entry points check isIapInited first.
     */
    public static void initIapUtils() {

        PendingPurchasesParams.Builder builder = PendingPurchasesParams.newBuilder();
        // Only one-time products are enabled for pending purchases, which matches the INAPP type
        // used in every query below.
        builder.enableOneTimeProducts();
        // 1、初始化BillingClient实例
        billingClient = BillingClient.newBuilder(mActivity)
                /**
                 * enablePendingPurchases 表示开启等待购买
                 * 一次性产品需要调用 PendingPurchasesParams.Builder().enableOneTimeProducts().build() 构建对象
                 * 订阅产品需要调用 PendingPurchasesParams.Builder().enablePrepaidPlans().build() 构建对象
                 */
                .enablePendingPurchases(builder.build())
                // 设置事件回调
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                        /*
                         * 订阅或者购买后会回调此方法，如果购买成功，返回一个非空的购买列表
                         * 在这里可以向gp申领商品
                         * 非消耗型商品：isAcknowledged()为已经申领
                         * 消耗型商品：ConsumeParams
                         * 针对于没有失败类型的，可以使用queryPurchases进行查询漏单，再触发此方法，针对已经进行消耗的和确认的商品你可以使用该方法进行验证才凭证
                         * */
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                            // Each purchase is handled on its own, so a list of several purchases
                            // can produce several callbacks.
                            for (Purchase purchase : purchases) {
                                handleIapPurchase(purchase);
                            }

                        } else if (BillingResponseCode.USER_CANCELED == billingResult.getResponseCode()) {
                            // Callback codes: 0 success, 1 generic failure, 2 cancelled, 5
                            // unsupported, 6 unavailable or developer error, 7 already owned.
                            // Failures send an empty third argument.
                            callJsFunction("window.xo.iapUtils.iapCallback(2,'" + orderID + "','')");
                            // Handle an error caused by a user canceling the purchase flow.
                        } else if (BillingResponseCode.FEATURE_NOT_SUPPORTED == billingResult.getResponseCode()) {
                            callJsFunction("window.xo.iapUtils.iapCallback(5,'" + orderID + "','')");
                            // The requested feature is not supported on this device.
                        } else if (BillingResponseCode.ITEM_UNAVAILABLE == billingResult.getResponseCode() ||
                                BillingResponseCode.DEVELOPER_ERROR == billingResult.getResponseCode()) {
                            callJsFunction("window.xo.iapUtils.iapCallback(6,'" + orderID + "','')");
                            // The product is unavailable or the request was invalid.
                        } else if (BillingResponseCode.ITEM_ALREADY_OWNED == billingResult.getResponseCode()) {
                            callJsFunction("window.xo.iapUtils.iapCallback(7,'" + orderID + "','')");
                            // Item already owned. Try calling the queryPurchases() method to
                            // restore this purchase to the user.
                        } else {
                            // Any other code lands here and reports 1. This includes OK with a
                            // null purchase list.
                            callJsFunction("window.xo.iapUtils.iapCallback(1,'" + orderID + "','')");
                            // Purchase failed.
                        }

                    }
                })
                // 构建BillingClient
                .build();
        // 2、连接到Google Play
        startBillingConnection();
    }

    private static void startBillingConnection() {
        // Connection is asynchronous, and the listener decides whether to load products or to
        // reconnect.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                //重试连接
                retryBillingServiceConnection();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-OK setup does nothing more, so isIapInited stays false and later purchases
                // and restores report code 1.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    // 如果连接结果OK，则查询gp商品信息
                    queryProductDetails();
                }

            }
        });
    }
    private static void queryProductDetails() {
        // These three ids are the only purchasable products, and they must match the ids checked
        // in handleIapPurchase and handleRestorePurchase.
        ImmutableList<QueryProductDetailsParams.Product> products = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("game.sandbox.coin50")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("game.sandbox.noad")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("game.sandbox.allitems")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        // 如果获取商品详情成功
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && productDetailsList != null) {
                            // Set on any OK response, even an empty list. A product missing from
                            // the list then fails at purchase time with code 1.
                            isIapInited = true;
                            // 将获取到的商品信息写入到Map中
                            for (ProductDetails productDetails : productDetailsList) {
                                // Keyed by product id, so a repeated query after reconnecting
                                // overwrites entries instead of duplicating them.
                                mProductDetailsMap.put(productDetails.getProductId(), productDetails);
                            }
                        }
                    }
                }
        );
    }
    private static void retryBillingServiceConnection() {
        // At most three attempts, 1.5 s apart. index takes the values 1, 2 and 3, and the loop
        // stops when index reaches 4 or when isIapInited is already true at a check. Because each
        // connection completes asynchronously, the check only sees attempts that have already
        // finished.
        int index = 1;
        do {
            // An interrupt or any other exception is swallowed, and the loop still counts the
            // attempt.
            try {
                Thread.sleep(1500);
                startBillingConnection();
            } catch (Exception ignored) {
            }
            index++;
        }while (index<=3 && !isIapInited);
    }
    /**
     * Handles both new purchases and the owned purchases found by onResume. The branches are
     * independent, so a purchase that lists several known ids runs each matching branch.
     */
    private static void handleIapPurchase(Purchase purchase) {
        // 购买对象必须包含商品
        if (purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
            // A purchase with no product ids is reported as a generic failure.
            callJsFunction("window.xo.iapUtils.iapCallback(1,'" +  orderID + "','')");
            return;
        }

        // 获取购买的商品
        List<String> buyProducts = purchase.getProducts();

        // 每个Purchase对象可能包含多个相似商品
        // 这里需要根据不同的商品做不同的处理

        // 1、如果是coin50
        if (buyProducts.contains("game.sandbox.coin50")) {
            // 此商品是一次性消耗型商品
            // 所以需要消耗
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // 构建消耗事件监听器
            ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                // A successful consume reports the purchase token as the third argument. A non-OK
                // result sends nothing and leaves the purchase owned, so a later onResume query
                // returns it again and retries the consume.
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // 消耗必须返回OK，消耗提供了手动补单机会
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        callJsFunction("window.xo.iapUtils.iapCallback(0,'" +  orderID + "','"+purchaseToken+"')");
                    }
                }
            };
            // 发起异步消耗请求
            billingClient.consumeAsync(consumeParams, consumeResponseListener);
        }
        // 2、如果是noad
        if (buyProducts.contains("game.sandbox.noad")) {
            // Only completed purchases are acknowledged. Pending ones are skipped and produce no
            // callback until a later query finds them completed.
            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                // 检查商品是否已经确认
                if (!purchase.isAcknowledged()) {
                    // 构建商品申领请求参数
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // 构建申领事件监听器
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // 申请成功，提示玩家商品到账
                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                // Success reports the product id, not the purchase token, as the
                                // third argument.
                                callJsFunction("window.xo.iapUtils.iapCallback(0,'" +  orderID + "','game.sandbox.noad')");
                            }
                        }
                    };
                    // 请求申领商品
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            }
        }
        // Same flow as the noad branch; only the reported product id differs.
        if (buyProducts.contains("game.sandbox.allitems")) {
            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                // 检查商品是否已经确认
                if (!purchase.isAcknowledged()) {
                    // 构建商品申领请求参数
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // 构建申领事件监听器
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // 申请成功，提示玩家商品到账
                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                callJsFunction("window.xo.iapUtils.iapCallback(0,'" +  orderID + "','game.sandbox.allitems')");
                            }
                        }
                    };
                    // 请求申领商品
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            }
        }

    }
    /**
     * Used only by restorePurchase. It reports only completed, already acknowledged noad and
     * allitems purchases, so consumable coin50 purchases and unacknowledged ones produce no
     * callback here.
     */
    private static void handleRestorePurchase(Purchase purchase) {
        // 购买对象必须包含商品
        if (purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
            callJsFunction("window.xo.iapUtils.iapCallback(1,'" +  orderID + "','')");
            return;
        }

        // 此方法是查询非消耗性的商品
        // 1、判断商品是否已购买
        if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
            // 2、检查商品是否已经确认
            if (purchase.isAcknowledged()) {
                // 获取购买的商品
                List<String> buyProducts = purchase.getProducts();

                // 每个Purchase对象可能包含多个相似商品
                // 这里需要根据不同的商品做不同的处理
                if (buyProducts.contains("game.sandbox.noad")) {
                    callJsFunction("window.xo.iapUtils.iapCallback(0,'" +  orderID + "','game.sandbox.noad')");
                }
                if (buyProducts.contains("game.sandbox.allitems")) {
                    callJsFunction("window.xo.iapUtils.iapCallback(0,'" +  orderID + "','game.sandbox.allitems')");
                }
            }
        }


    }
    /**
     * The result is not returned here. It arrives later through the purchases-updated listener,
     * which echoes the orderID stored below.
     */
    public static void startIAPWithOrderIdAndProductID(String orderId, String productId) {
        if (!isIapInited) {
            // This is reported before orderID is updated, so it carries the previous order id, or
            // an empty string if there was none.
            callJsFunction("window.xo.iapUtils.iapCallback(1,'" +  orderID + "','')");
            return;
        }
        IapUtils.orderID = orderId;

        // Any id not stored in mProductDetailsMap ends in code 1 without a flow being launched.
        if (mProductDetailsMap.get(productId) != null) {

            // 构建购买参数
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(mProductDetailsMap.get(productId))
                            .build()
            );

            // 构建支付流程参数
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // 发起支付流程
            billingClient.launchBillingFlow(mActivity, billingFlowParams);
        } else {
            // 未获取到商品，应该提示用户支付失败
            callJsFunction("window.xo.iapUtils.iapCallback(1,'" +  orderID + "','')");
        }


    }

    /**
     * Each restored product triggers its own success callback. If nothing qualifies, no callback
     * is sent at all.
     */
    public static void restorePurchase() {
        if (!isIapInited) {
            callJsFunction("window.xo.iapUtils.iapCallback(1,'" +  orderID + "','')");
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handleRestorePurchase(purchase);
                    }
                } else {
                    // On query failure the order id argument is empty, unlike the other failure
                    // callbacks.
                    callJsFunction("window.xo.iapUtils.iapCallback(1,'','')");
                }
            }
        };
        billingClient.queryPurchasesAsync(params, purchasesResponseListener);
    }


    //call Js func
    private static void callJsFunction(String func) {
        // The string is evaluated as JavaScript on the Cocos game thread, where the script engine
        // runs. Ids are inserted as-is between single quotes.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(func);
            }
        });
    }
    /**
     * On each resume this queries owned INAPP purchases and feeds them through handleIapPurchase.
     * Any coin50 still owned is consumed and reported with the current orderID, and any
     * unacknowledged completed purchase is acknowledged.
     */
    public static void onResume() {
        // 补单：处理尚未完成的购买
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                handleIapPurchase(purchase);
                            }
                        }
                    }
                };
                billingClient.queryPurchasesAsync(params, purchasesResponseListener);
            }
        });

    }


    public static void onDestroy() {
        // The isReady check skips ending the connection when the client was never built or is not
        // connected.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

}
