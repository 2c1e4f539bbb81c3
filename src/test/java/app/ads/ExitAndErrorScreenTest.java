package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.baidu.game.unisdk.BDUniSDKOnResponseListener;
import com.baidu.game.unisdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.network.SdkInfo;

@RunWith(RobolectricTestRunner.class)
public class ExitAndErrorScreenTest {

    static class Game implements BDUniSDKOnResponseListener {
        int exits;
        public void onInitGameResponse(int code, String desc) {}
        public void onLoginResponse(int code, String desc) {}
        public void onPayResponse(int code, String desc, String orderId, String extra) {}
        public void onDealLostOrderResponse(int code, String desc, String orderId, String extra) {}
        public void onSessionInvalidListenerResponse() {}
        public void onGameExitResponse() { exits++; }
    }

    private static Dialog showExit(Activity activity, ExitCallback callback, boolean showClose) {
        PlatformFacade.showExitDialog(activity, callback, showClose);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitDialogCancelAndCloseDismissExitReachesTheGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Game game = new Game();
        LoginResponseHandler handler = new LoginResponseHandler(activity);
        handler.setListener(game);

        Dialog dialog = showExit(activity, handler, true);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.bd_iv_back_close).performClick();
        assertFalse(dialog.isShowing());

        dialog = showExit(activity, handler, false);
        assertEquals(View.GONE, dialog.findViewById(R.id.bd_iv_back_close).getVisibility());
        dialog.findViewById(R.id.bd_tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, game.exits);

        dialog = showExit(activity, handler, false);
        dialog.findViewById(R.id.bd_tv_exit).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, game.exits);

        activity.finish();
        assertFalse(showExit(activity, handler, true).isShowing());
    }

    private static ActivityController<ErrorActivity> error(SdkInfo info) {
        Intent intent = new Intent();
        if (info != null) {
            intent.putExtra("bundle_key_error_msg", info);
        }
        return Robolectric.buildActivity(ErrorActivity.class, intent).setup();
    }

    private static int resultCode(Activity activity) {
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getIntExtra("intent_key_callback_result_code", 0);
    }

    @Test
    public void errorNoticeButtonsOneAtATime() {
        assertEquals(-5001, resultCode(error(null).get()));

        // One button (no extInfo) that opens a URL, then continues.
        SdkInfo one = new SdkInfo();
        one.serialNo = "Service paused";
        one.productId = "Open";
        one.amount = 4;
        one.currency = "https://example.test/notice";
        ActivityController<ErrorActivity> first = error(one);
        ErrorActivity screen = first.get();
        assertEquals(View.GONE, screen.findViewById(R.id.btnB).getVisibility());
        assertEquals("Open", ((Button) screen.findViewById(R.id.btnA)).getText().toString());

        // A second notice while the first shows closes with -5002, also after one was destroyed.
        error(one).pause().stop().destroy();
        assertEquals(-5002, resultCode(error(one).get()));

        screen.findViewById(R.id.btnA).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(one.currency, opened.getDataString());
        assertEquals(-5001, resultCode(screen));
        first.pause().stop().destroy();

        // Two buttons: the second cancels.
        SdkInfo two = new SdkInfo();
        two.serialNo = "Update?";
        two.productId = "Go on";
        two.extInfo = "Quit";
        two.status = 2;
        ActivityController<ErrorActivity> second = error(two);
        screen = second.get();
        Button b = screen.findViewById(R.id.btnB);
        assertEquals("Quit", b.getText().toString());
        b.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(-5002, resultCode(screen));
        second.pause().stop().destroy();
        assertFalse(ErrorActivity.isShowing);
    }
}
