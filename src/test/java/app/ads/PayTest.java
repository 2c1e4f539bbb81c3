package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.baidu.game.unisdk.IResponse;
import com.baidu.game.unisdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.pay.PayOrderInfo;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    static class Answer implements IResponse<PayOrderInfo> {
        int code = Integer.MIN_VALUE;
        String desc;

        @Override
        public void onResponse(int code, String desc, PayOrderInfo order) {
            this.code = code;
            this.desc = desc;
        }
    }

    private static PayOrderInfo order(String orderId, String productId, String extInfo) {
        PayOrderInfo order = new PayOrderInfo();
        order.orderId = orderId;
        order.productId = productId;
        order.extInfo = extInfo;
        return order;
    }

    @Test
    public void payChecksTheOrderBeforeAnythingStarts() {
        Application app = RuntimeEnvironment.getApplication();
        Answer badId = new Answer();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse(PlatformFacade.pay(app, order("A 1", "p1", null), null, badId));
        assertEquals(-31, badId.code);
        assertEquals(app.getString(R.string.bdp_sdk_pay_error_5), badId.desc);

        Answer noProduct = new Answer();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse(PlatformFacade.pay(app, order("A-1_b", "", null), null, noProduct));
        assertEquals(app.getString(R.string.bdp_sdk_pay_error_2), noProduct.desc);

        Answer loggedOut = new Answer();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse(PlatformFacade.pay(app, order("A-1_b", "p1", null), null, loggedOut));
        assertEquals(-31, loggedOut.code);
        assertEquals(app.getString(R.string.bdp_sdk_pay_error_6), loggedOut.desc);
    }
}
