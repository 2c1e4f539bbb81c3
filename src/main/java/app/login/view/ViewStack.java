/*
 * Keeps a stack of BaseView screens in one container of an activity, with the last entry on top.
 * push lays each new root view over the ones below without removing them. handleBack lets the top
 * view consume back; otherwise it pops that view and brings the next one forward. finishAll
 * cancels tasks, unregisters receivers, destroys every view and finishes the activity.
 */
package app.login.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

public final class ViewStack {

    public Activity activity;
    public ViewGroup container;

    public List<Entry> entries;
    public List<Task<?>> tasks;
    public List<BroadcastReceiver> receivers;

    public ViewStack(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        this.entries = new ArrayList();
        this.tasks = new ArrayList();
        this.receivers = new ArrayList<>();
    }

    public final void push(BaseView baseView, Bundle extraData) {
        Entry entry = new Entry();
        // State is handed over before createView; the view is then created, added on top, and only
        // after that told it is visible.
        baseView.onRestoreState(extraData);
        entry.controller = baseView;
        View view = baseView.createView(activity);
        entry.rootView = view;
        entries.add(entry);

        container.addView(view);
        baseView.onViewCreated(activity, view);
        baseView.notifyVisibility(true, extraData);
    }

    public void replace(BaseView baseView, Bundle extraData) {
        hideKeyboard();
        // Pops at most the top entry; on an empty stack popViews returns false and the new view is
        // still pushed.
        popViews(1);
        push(baseView, extraData);
    }

    public boolean handleBack() {
        List<Entry> entryList = entries;
        int size = entryList.size();
        if (size > 0) {
            BaseView baseView = entryList.get(size - 1).controller;
            // A top view that consumes back stops here and leaves the stack as it is.
            if (baseView.onBackPressed()) {
                return true;
            }
        }
        // Example: with two entries and a top that returns false, the top is popped, the one below
        // is brought forward and true is returned. With one entry, or none, the stack ends up
        // empty and false is returned.
        popViews(1);
        size = entryList.size();
        if (size > 0) {
            BaseView baseView = entryList.get(size - 1).controller;
            View rootView = entryList.get(size - 1).rootView;
            // The view below was never removed on push, so it is re-added only once detached.
            if (rootView.getParent() == null) {
                container.addView(rootView);
            }
            baseView.notifyVisibility(false, null);
            return true;
        }
        return false;
    }

    //隐藏输入框
    public void hideKeyboard() {
        if (activity == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();

        if (focused != null) {
            // HIDE_NOT_ALWAYS hides the keyboard unless it was originally shown with SHOW_FORCED.
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public final boolean popViews(int number) {
        // Asking for more entries than exist pops nothing and returns false. Otherwise entries go
        // from the top down, and each is detached, removed from the container and destroyed; for
        // example, with three entries popViews(2) removes index 2 and then index 1.
        int entrySize = entries.size();
        if (entrySize < number) {
            return false;
        }

        for (int i = number; i >= 1; i--) {
            Entry entry = entries.get(entrySize - 1);
            entry.controller.onDetach();
            container.removeView(entry.rootView);
            entry.controller.destroy();
            entries.remove(entrySize - 1);
            entrySize--;
        }

        return true;
    }

    public void finishAll() {
        // 终止所有异步任务
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            if (task != null) {
                task.canceled = true;
            }
        }
        tasks.clear();
        // 解绑当前所有广播接收器
        for (int i = 0; i < receivers.size(); i++) {
            BroadcastReceiver receiver = receivers.get(i);
            if (receiver != null) {
                activity.unregisterReceiver(receiver);
            }
        }
        receivers.clear();

        // 销毁堆栈中全部View
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (i == entries.size() - 1) {
                entry.controller.onDetach();
                container.removeView(entry.rootView);
                entry.controller.destroy();
            } else {
                entry.controller.destroy();
            }
        }
        entries.clear();
        activity.finish();
    }

    /**
     * Same extras and RESULT_OK as BaseView.setResult, followed by finishAll.
     */
    public final <T extends Parcelable> void setResult(int code, String msg, T extras) {
        Intent intent = new Intent();
        intent.putExtra("intent_key_callback_result_code", code);
        intent.putExtra("intent_key_callback_result_desc", msg);
        intent.putExtra("intent_key_callback_extradata", extras);
        activity.setResult(Activity.RESULT_OK, intent);
        finishAll();
    }

    /**
     * Pairs a controller with the root view it returned from createView.
     */
    public static class Entry {
        public BaseView controller;
        public View rootView;
    }
}
