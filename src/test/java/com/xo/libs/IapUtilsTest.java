/*
 * Robolectric tests that start the app's launcher activity and drive IapUtils against PlayStore,
 * then read the scripts that reached the game from the log the bridge writes. A test may set the
 * store's flow answer or add purchases before or after launch, and the order decides what onCreate
 * and onResume see. The store lives in static fields, so it is cleared after each test. Each
 * expected callback carries a result code, the order id of the latest start call, and a token or
 * product id as data.
 */
package com.xo.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IapUtilsTest {

    /**
     * PlayStore keeps its purchases and flow answer in static fields shared across tests. Without
     * this reset, a purchase left by one test would make a later flow for the same product answer
     * ITEM_ALREADY_OWNED.
     */
    @After
    public void resetStore() {
        PlayStore.reset();
    }

    /** Starts the manifest's launcher activity, as the host does. */
    private static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is resolved from the manifest instead of being named, so the test follows
        // whichever activity the app declares. getLaunchIntentForPackage gives null when no
        // launcher is declared.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so onCreate and onResume have both reached
        // IapUtils before this returns.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** The scripts that reached the game through the engine bridge. */
    private static List<String> told() {
        List<String> scripts = new ArrayList<>();
        // The bridge logs each script under its tag, so this list holds the scripts in the order
        // they were sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG)) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    private static String callback(int code, String orderId, String data) {
        // For example, callback(2, "start", "") gives
        // window.xo.iapUtils.iapCallback(2,'start','').
        return "window.xo.iapUtils.iapCallback(" + code + ",'" + orderId + "','" + data + "')";
    }

    @Test
    public void launcherStartsWithBilling() throws Exception {
        launch();
        // No flow answer is set, so the store answers USER_CANCELED, and the game is expected to
        // get code 2 with empty data.
        IapUtils.startIAPWithOrderIdAndProductID("start", "game.sandbox.coin50");
        assertEquals(List.of(callback(2, "start", "")), told());
    }

    @Test
    public void paidCoinIsConsumed() throws Exception {
        PlayStore.setFlowResponse(BillingResponseCode.OK);
        launch();
        IapUtils.startIAPWithOrderIdAndProductID("coin", "game.sandbox.coin50");
        // A consumed coin leaves the store empty. Its callback data is the random purchase token,
        // so only the shape of the script is matched.
        assertTrue(PlayStore.getPurchases().isEmpty());
        assertEquals(1, told().size());
        assertTrue(told().get(0).matches("window\\.xo\\.iapUtils\\.iapCallback\\(0,'coin','[^']+'\\)"));
    }

    @Test
    public void paidNoAdIsAcknowledged() throws Exception {
        PlayStore.setFlowResponse(BillingResponseCode.OK);
        launch();
        IapUtils.startIAPWithOrderIdAndProductID("noad", "game.sandbox.noad");
        // A no-ad purchase stays in the store, acknowledged, and its callback carries the product
        // id instead of a token.
        assertTrue(PlayStore.getPurchases().get(0).isAcknowledged());
        assertEquals(List.of(callback(0, "noad", "game.sandbox.noad")), told());
    }

    @Test
    public void restoreReportsAcknowledgedOnly() throws Exception {
        launch();
        // Added after launch and never acknowledged. Neither callback below names it.
        PlayStore.addPurchase("game.sandbox.allitems");
        PlayStore.setFlowResponse(BillingResponseCode.OK);
        IapUtils.startIAPWithOrderIdAndProductID("restore", "game.sandbox.noad");
        IapUtils.restorePurchase();
        // One callback comes from the flow and one from restorePurchase. Both reuse the order id
        // "restore" and report only the acknowledged noad purchase.
        assertEquals(List.of(callback(0, "restore", "game.sandbox.noad"), callback(0, "restore", "game.sandbox.noad")), told());
    }

    @Test
    public void resumeFinishesLeftPurchases() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        IapUtils.startIAPWithOrderIdAndProductID("resume", "game.sandbox.coin50");
        // Both purchases go straight into the store after launch, as if left unfinished, so only
        // the later resume finds them.
        Purchase coin = PlayStore.addPurchase("game.sandbox.coin50");
        PlayStore.addPurchase("game.sandbox.noad");
        controller.pause().resume();
        // Resume consumed the coin and acknowledged the no-ad purchase, leaving one purchase. The
        // callbacks keep the order id of the cancelled start call.
        assertEquals(1, PlayStore.getPurchases().size());
        assertTrue(PlayStore.getPurchases().get(0).isAcknowledged());
        assertEquals(List.of(callback(2, "resume", ""), callback(0, "resume", coin.getPurchaseToken()),
                callback(0, "resume", "game.sandbox.noad")), told());
    }

    @Test
    public void destroyEndsBilling() throws Exception {
        PlayStore.setFlowResponse(BillingResponseCode.OK);
        // The store would answer OK, yet after destroy no purchase may be added and the game must
        // get code 1.
        launch().pause().stop().destroy();
        IapUtils.startIAPWithOrderIdAndProductID("destroy", "game.sandbox.coin50");
        assertTrue(PlayStore.getPurchases().isEmpty());
        assertEquals(List.of(callback(1, "destroy", "")), told());
    }

    @Test
    public void storeErrorsReachTheGame() throws Exception {
        launch();
        PlayStore.setFlowResponse(BillingResponseCode.FEATURE_NOT_SUPPORTED);
        // Expected mapping: FEATURE_NOT_SUPPORTED gives 5, ITEM_UNAVAILABLE and DEVELOPER_ERROR
        // both give 6, and an owned product gives 7.
        IapUtils.startIAPWithOrderIdAndProductID("e5", "game.sandbox.coin50");
        PlayStore.setFlowResponse(BillingResponseCode.ITEM_UNAVAILABLE);
        IapUtils.startIAPWithOrderIdAndProductID("e6", "game.sandbox.coin50");
        PlayStore.setFlowResponse(BillingResponseCode.DEVELOPER_ERROR);
        IapUtils.startIAPWithOrderIdAndProductID("e6b", "game.sandbox.coin50");
        PlayStore.setFlowResponse(BillingResponseCode.OK);
        // Owning noad already makes the next noad flow answer ITEM_ALREADY_OWNED.
        PlayStore.addPurchase("game.sandbox.noad");
        IapUtils.startIAPWithOrderIdAndProductID("e7", "game.sandbox.noad");
        // A product id the app does not sell is expected to give code 1.
        IapUtils.startIAPWithOrderIdAndProductID("e1", "game.sandbox.unknown");
        assertEquals(List.of(callback(5, "e5", ""), callback(6, "e6", ""), callback(6, "e6b", ""),
                callback(7, "e7", ""), callback(1, "e1", "")), told());
    }
}
