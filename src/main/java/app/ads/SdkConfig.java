/*
 * Builds its dialog from layout, view and string resources looked up by name at runtime. It fills
 * a title and a type-specific content string, and reports the outcome through setResult before
 * finishing. Each of the three exits shown goes through finishWithResult, so the caller gets
 * RESULT_OK every time and must read the code from the extras.
 */
package app.ads;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.ApkChannelReader;

/**
 * The upgrade screen (SdkFacade.showUpgradeDialog): tells the user about the account upgrade of the
 * type in "UPGRADE_TYPE" before a payment goes on. Confirm answers 0, cancel or back -3001, through
 * the intent_key_callback_* extras.
 */
public class SdkConfig extends BaseActivity {

    public static String appName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the dialog does not close it, so only the two buttons and back can end
        // the screen.
        setFinishOnTouchOutside(false);
        // A missing UPGRADE_TYPE reads as 0, which selects the bdp_upgrade_content_0 string.
        int type = getIntent().getIntExtra("UPGRADE_TYPE", 0);
        // The app's label names the game in the text unless a name was set.
        if (appName == null) {
            // appName is static, so the label is loaded once per process and reused by later
            // screens.
            appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        }
        setContentView(ApkChannelReader.getLayoutId(this, "bdp_dialog_confirm"));
        TextView title = (TextView) findViewById(ApkChannelReader.getViewId(this, "txtTitle"));
        TextView content = (TextView) findViewById(ApkChannelReader.getViewId(this, "txtContent"));
        Button confirm = (Button) findViewById(ApkChannelReader.getViewId(this, "btnA"));
        Button cancel = (Button) findViewById(ApkChannelReader.getViewId(this, "btnB"));
        confirm.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
        title.setText(ApkChannelReader.getStringId(this, "bdp_upgrade_title"));
        // The content key is built from the type, with appName as the format argument. For
        // example, type 2 looks up bdp_upgrade_content_2.
        content.setText(getString(ApkChannelReader.getStringId(this, "bdp_upgrade_content_" + type), appName));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(0, "upgrade");
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(-3001, "cancel");
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult(-3001, "cancel");
    }

    public void finishWithResult(int code, String desc) {
        Intent intent = new Intent();
        intent.putExtra("intent_key_callback_result_code", code);
        intent.putExtra("intent_key_callback_result_desc", desc);
        // RESULT_OK is set for cancel too, so the real outcome is in the result code extra.
        setResult(RESULT_OK, intent);
        finish();
    }
}
