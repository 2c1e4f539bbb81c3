/*
 * Records one touch gesture per down-to-up sequence: the down time under key "1", the up time
 * under "2", and every raw screen position under "3". It then passes the JSON text to XSH.gzfi and
 * keeps the return value in the static lastGesture. The state lives in instance fields between
 * events, so one tracker follows one gesture at a time.
 */
package app.sdk.diagnostics;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.xsecurity.ac.XSH;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchTracker {
    public JSONObject timings;
    public JSONArray positions;

    public static String lastGesture;

    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen coordinates joined by a dash, for example "120.0-340.5".
        String position = event.getRawX()+"-"+event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                timings = new JSONObject();
                positions = new JSONArray();

                long startTime = System.currentTimeMillis();
                try {
                    timings.put("1", startTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                positions.put(position);
                break;
            case MotionEvent.ACTION_UP:
                long endTime = System.currentTimeMillis();
                try {
                    timings.put("2", endTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                positions.put(position);
                try {
                    timings.put("3", positions);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Context ctx = v.getContext().getApplicationContext();

                // The result is stored in a static field, so it is shared by all trackers and the
                // latest finished gesture overwrites it.
                lastGesture = XSH.gzfi(ctx, null, 20027, timings.toString());
                // Clearing the fields ends the gesture; the next one starts fresh at ACTION_DOWN.
                timings = null;
                positions = null;

                break;
            case MotionEvent.ACTION_MOVE:
                positions.put(position);
                break;
        }
        // Returns true for every action, including ones the switch does not handle.
        return true;
    }
}
