/*
 * Robolectric tests for two platform screens. One is the exit dialog PlatformFacade.showExitDialog
 * opens over an activity; the other is ErrorActivity, which shows an SdkInfo passed in its intent
 * and finishes with a result code. The exit test records every call reaching the game's listener
 * through a dynamic proxy. The error tests read the result intent each finished screen leaves
 * behind.
 */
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

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.network.SdkInfo;

@RunWith(RobolectricTestRunner.class)
public class ExitAndErrorScreenTest {

    private static Dialog showExit(Activity activity, ExitCallback callback, boolean showClose) {
        PlatformFacade.showExitDialog(activity, callback, showClose);
        // The latest dialog Robolectric saw, which is the new one whenever one was shown.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitDialogCancelAndCloseDismissExitReachesTheGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        LoginResponseHandler handler = new LoginResponseHandler(activity);
        // The proxy implements every listener method at once and only records its name, so any
        // unexpected callback shows up in calls.
        handler.setListener((BDUniSDKOnResponseListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BDUniSDKOnResponseListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));

        Dialog dialog = showExit(activity, handler, true);
        // The close button, shown when showClose is true, dismisses the dialog without calling the
        // game.
        dialog.findViewById(R.id.bd_iv_back_close).performClick();
        assertFalse(dialog.isShowing());
        dialog = showExit(activity, handler, false);
        assertEquals(View.GONE, dialog.findViewById(R.id.bd_iv_back_close).getVisibility());
        dialog.findViewById(R.id.bd_tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Neither close nor cancel reached the game.
        assertTrue(calls.isEmpty());
        dialog = showExit(activity, handler, false);
        dialog.findViewById(R.id.bd_tv_exit).performClick();
        assertFalse(dialog.isShowing());
        // Only exit calls the game, with onGameExitResponse, once.
        assertEquals(List.of("onGameExitResponse"), calls);

        activity.finish();
        // On a finishing activity no new dialog shows, so the latest dialog found is not showing.
        assertFalse(showExit(activity, handler, true).isShowing());
    }

    private static ActivityController<ErrorActivity> error(SdkInfo info) {
        // ErrorActivity reads its notice from this extra; a null info puts no notice in.
        Intent intent = new Intent().putExtra("bundle_key_error_msg", info);
        return Robolectric.buildActivity(ErrorActivity.class, intent).setup();
    }

    private static int resultCode(Activity activity) {
        // A result only counts once the screen is finishing, so that is asserted first; 0 comes
        // back when the extra is absent.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getIntExtra("intent_key_callback_result_code", 0);
    }

    @Test
    public void errorNoticeButtonsOneAtATime() {
        // Without a notice the screen finishes at once with -5001.
        assertEquals(-5001, resultCode(error(null).get()));

        // One button (no extInfo) that opens a URL, then continues.
        SdkInfo one = new SdkInfo();
        one.amount = 4;
        // Here currency holds the URL the single button opens, as the click below checks.
        one.currency = "https://example.test/notice";
        ActivityController<ErrorActivity> first = error(one);
        ErrorActivity screen = first.get();
        assertEquals(View.GONE, screen.findViewById(R.id.btnB).getVisibility());
        // A second notice while the first shows closes with -5002, also after one was destroyed.
        error(one).pause().stop().destroy();
        // The second notice closes with -5002 while the first screen stays open.
        assertEquals(-5002, resultCode(error(one).get()));
        screen.findViewById(R.id.btnA).performClick();
        assertEquals(one.currency, shadowOf(screen).getNextStartedActivity().getDataString());
        // After opening the link the screen finishes with -5001.
        assertEquals(-5001, resultCode(screen));
        first.pause().stop().destroy();

        // Two buttons: the second cancels.
        SdkInfo two = new SdkInfo();
        two.extInfo = "Quit";
        // extInfo sets the second button's label and makes it visible.
        two.status = 2;
        ActivityController<ErrorActivity> second = error(two);
        Button quit = second.get().findViewById(R.id.btnB);
        assertEquals("Quit", quit.getText().toString());
        quit.performClick();
        // The second button opens nothing and finishes with -5002.
        assertNull(shadowOf(second.get()).getNextStartedActivity());
        assertEquals(-5002, resultCode(second.get()));
        second.pause().stop().destroy();
    }
}
