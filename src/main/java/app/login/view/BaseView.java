/*
 * Controller for one screen held by a ViewStack, which drives its lifecycle: createView,
 * onViewCreated and notifyVisibility when it is pushed, and onDetach and destroy when it is
 * popped. Each view owns a loading dialog and lists of tasks and broadcast receivers, which
 * destroy cancels and unregisters. setResult stores a result in the activity and closes the whole
 * stack, so it ends the flow, not just one screen.
 */
package app.login.view;

import app.util.ApkChannelReader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BaseView {
    public ViewStack stack;
    public LoadingDialog loadingDialog;
    public List<Task<?>> pendingTasks;
    public List<BroadcastReceiver> receivers;

    /**
     * Zero means no request is pending, and onActivityResult clears it when the matching code
     * arrives.
     */
    public int pendingRequestCode; /*Pending ActivityResult*/
    /**
     * Minus one until the view is first shown, then the orientation read through ApkChannelReader.
     */
    public int savedRotation;

    public BaseView(ViewStack baseStack) {
        pendingRequestCode = 0;
        savedRotation = -1;
        this.stack = baseStack;
        // Built from stack.activity, so the stack must hold its activity before any view is
        // constructed.
        this.loadingDialog = new LoadingDialog(getActivity());
        this.pendingTasks = new ArrayList();
        this.receivers = new ArrayList<>();
    }

    public final void notifyVisibility(boolean visible, Bundle extraData) {
        if (visible) {
            savedRotation = ApkChannelReader.getOrientation(getActivity());
            onVisibilityChanged(true, extraData);
        } else {
            // On hide, the stored orientation is updated to the current one, so the next
            // comparison starts from it.
            int currentRotation = ApkChannelReader.getOrientation(getActivity());
            if (currentRotation != savedRotation) {
                savedRotation = currentRotation;
            }
            onVisibilityChanged(false, extraData);
        }
    }

    public void onDetach() {

    }

    public final void dismissLoading() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            loadingDialog.close();
        }
    }

    public void destroy() {
        // Sets the canceled flag of each non-null task and then empties the list, so a second
        // destroy finds nothing left to cancel.
        for (int i = 0; i < pendingTasks.size(); i++) {
            Task task = pendingTasks.get(i);
            if (task != null) {
                task.canceled = true;
            }
        }
        pendingTasks.clear();
        for (int i = 0; i < receivers.size(); ++i) {
            BroadcastReceiver receiver = receivers.get(i);
            if (receiver != null) {
                getActivity().unregisterReceiver(receiver);
            }
        }
        receivers.clear();
    }

    public View createView(Activity activity) {
        return null;
    }

    public void onViewCreated(Activity activity, View view) {

    }

    public void onVisibilityChanged(boolean visible, Bundle extraData) {

    }

    public final void onRestoreState(Bundle savedInstanceState) {

    }

    /***
     * 消费按键
     * true: 消费
     * false: 执行默认行为
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: with pendingRequestCode 5, a result for 5 returns true and resets the field to
        // 0, so a repeated 5 then returns false.
        if (pendingRequestCode == requestCode) {
            pendingRequestCode = 0;
            return true;
        } else {
            return false;
        }
    }

    public final <T extends Parcelable> void setResult(int code, String msg, T extras) {
        Intent intent = new Intent();
        intent.putExtra("intent_key_callback_result_code", code);
        intent.putExtra("intent_key_callback_result_desc", msg);
        intent.putExtra("intent_key_callback_extradata", extras);
        // Always RESULT_OK, with the real outcome carried in the code extra; finishAll then tears
        // down every view and finishes the activity.
        getActivity().setResult(Activity.RESULT_OK, intent);
        stack.finishAll();
    }

    public final Context getAppContext() {
        return stack.activity.getApplicationContext();
    }

    public final Activity getActivity() {
        return stack.activity;
    }

    public final void showLoading(int strId) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A strId of 0 shows the dialog with a null message and looks up no string.
            String message = strId != 0 ? loadingDialog.getContext().getString(strId) : null;
            loadingDialog.showMessage(message);
        }
    }

}
