/*
 * Exercises PassportStore. savePassport stores a login user with a sign time in the list file
 * bdp_bd, capped at five entries. selectBestPassport offers a passport only when the newest entry
 * by sign time is still usable and login is open. readListFromFile and saveListToFile let the test
 * inspect and edit the stored list directly.
 */
package passport.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.sdk.diagnostics.SettingsStore;
import app.sdk.diagnostics.ThreadPools;

@RunWith(RobolectricTestRunner.class)
public class PassportStoreTest {

    private static LoginUser user(String uid) throws Exception {
        // Each user's sign is "s-" plus the uid, so a check can tell which user's data a passport
        // carries.
        return LoginUser.fromJson(new JSONObject().put("UID", uid).put("AccessToken", "t").put("LoginSign", "s-" + uid));
    }

    @After
    public void tearDown() {
        // The settings singleton outlives the test: drop it with the closed login.
        SettingsStore.instance = null;
    }

    @Test
    public void keepsFivePassportsAndOffersOnlyTheNewest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PassportStore store = new PassportStore();
        // The sign times are out of order. Sorted, they are u1 1000, u2 2000, u0 3000, u4 4000, u3
        // 5000 and u5 6000, so the sixth save evicts u1, which has the lowest time, rather than
        // u0, which was saved first.
        long[] signed = {3000, 1000, 2000, 5000, 4000, 6000};
        for (int i = 0; i < signed.length; i++) {
            store.savePassport(context, user("u" + i), signed[i]);
        }
        // The sixth replaced the oldest signed (u1).
        List<Passport> kept = new ArrayList<>();
        store.readListFromFile(context, kept, "bdp_bd");
        assertEquals(5, kept.size());
        assertNull(store.findPassportByToken(context, user("u1").token));
        assertEquals("u5", store.selectBestPassport(context).token.uid);

        // Saving a kept user again updates it in place.
        store.savePassport(context, user("u2"), 7000);
        kept.clear();
        store.readListFromFile(context, kept, "bdp_bd");
        assertEquals(5, kept.size());
        // Re-saved at 7000, u2 is now the newest entry, so it is the one offered.
        assertEquals("s-u2", store.selectBestPassport(context).token.sign);

        // A spent newest passport offers none, though older ones are valid; so does a closed login.
        store.refreshSignTime(context, user("u2").token, 8000);
        // u2 is still the newest at 8000 but is spent, so nothing is offered; saving u3 at 9000
        // makes u3 the newest again.
        assertNull(store.selectBestPassport(context));
        store.savePassport(context, user("u3"), 9000);
        assertEquals("u3", store.selectBestPassport(context).token.uid);

        // A stored bind session outlives a new save of its user and is handed to the user.
        kept.clear();
        store.readListFromFile(context, kept, "bdp_bd");
        // The test takes the list's last entry to be u3's, the user saved most recently.
        kept.get(kept.size() - 1).setBindSession("b-u3", 9000);
        store.saveListToFile(context, kept, "bdp_bd");
        LoginUser again = user("u3");
        store.savePassport(context, again, 9500);
        assertEquals("b-u3", again.bindSession);
        assertEquals("b-u3", store.findPassportByToken(context, again.token).bindSession);
        ThreadPools.setOpenLogin(context, false);
        // Closing login stores state in the SettingsStore singleton, which tearDown drops.
        assertNull(store.selectBestPassport(context));
    }
}
