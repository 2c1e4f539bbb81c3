/*
 * Handles an invalid session by logging out the other sessions, closing platform pages, turning
 * logging off and then telling the game. setContext must run before start, because the
 * HandlerChain constructor passes dispatcher.context into the LoginSession it creates. start
 * builds a chain that holds one LoginSession. When a session calls handle, the chain posts a
 * TriggerTask to the main thread. That task runs at most once per 3000 ms, and it reads
 * invalidPassportHandler only when it runs, so the callback may be set before or after start.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.sdk.diagnostics.ThreadPools;

import com.baidu.game.unisdk.IResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话失效事件分发
 * 1，保存上下文
 * 2，启动处理链，注册会话监听
 * 3，设置失效回调
 */

public class ResponseDispatcher {

    /** context上下文对象 **/
    public Context context;
    /** 失效处理 **/
    public InvalidPassportHandler invalidPassportHandler;

    /** Handler链 **/
    public HandlerChain handlerChain;

    /** 延迟加载单例 **/
    public static class SingletonHolder {
        /**
         * The class loader creates this instance when SingletonHolder is first used, and the
         * private constructor keeps other classes from making more.
         */
        public static ResponseDispatcher instance = new ResponseDispatcher();
    }

    private ResponseDispatcher() {
    }

    /**
     * 事件应答
     *
     * @param event 事件
     */
    public void onEvent(String event) {
    }

    /**
     * 设置上下文
     *
     * @param context 获取上下文
     */
    public void setContext(Context context) {
        // Both the HandlerChain constructor and each TriggerTask read this field, so a null
        // context here fails later rather than now.
        this.context = context;
    }

    /**
     * 开始
     */
    public void start() {
        // Every call replaces handlerChain with a new chain holding one new LoginSession, and
        // marks each entry as registered.
        handlerChain = new HandlerChain(this);
        for (int i = 0; i < handlerChain.handlers.size(); ++i) {
            // The cast holds because the HandlerChain constructor adds only LoginSession objects
            // to handlers.
            PlatformFacade.LoginSession session = (PlatformFacade.LoginSession) handlerChain.handlers.get(i);
            session.setRegistered(true);
        }
    }

    /**
     * 设置失效回调
     *
     * @param callback 事件回调
     */
    public void setInvalidPassportCallback(IResponse<Void> callback) {
        // This replaces any earlier handler, and the new one starts enabled.
        this.invalidPassportHandler = new InvalidPassportHandler(callback);
    }

    /**
     * 处理链，采用链式结构
     */
    public static class HandlerChain implements ActionHandler {

        /** 业务动作处理容器 **/
        public List<ResponseTarget> handlers = new ArrayList<ResponseTarget>(2);
        /** Handler主线程 **/
        public Handler mainHandler;
        /** 所属分发器 **/
        public ResponseDispatcher dispatcher;
        /** 上次触发时间 **/
        public long lastTriggerTime;

        /**
         * 构造方法，处理链，链式处理
         */
        public HandlerChain(ResponseDispatcher dispatcher) {
            // The Handler is bound to the main Looper, so every TriggerTask, and so every read and
            // write of lastTriggerTime, happens on the UI thread.
            mainHandler = new Handler(Looper.getMainLooper());
            this.dispatcher = dispatcher;
            PlatformFacade.LoginSession session = new PlatformFacade.LoginSession(dispatcher.context, this);

            handlers.add(session);

            // Setting the time 3000 ms in the past lets the first trigger pass the check in run.
            // At t0, now minus (t0 - 3000) equals 3000, which is not below 3000.
            lastTriggerTime = SystemClock.elapsedRealtime() - 3000L;
        }

        @Override
        public void handle(Context context, ResponseTarget from) {
            // handle returns at once. The debounce and the logout steps run later on the main
            // thread, whatever thread the call came from.
            mainHandler.post(new TriggerTask(from));
        }

        /**
         * 触发任务
         */
        public class TriggerTask implements Runnable {
            /** 资源对象 **/
            public ResponseTarget from;

            /**
             * 触发任务
             *
             * @param from 资源对象
             */
            public TriggerTask(ResponseTarget from) {
                this.from = from;
            }

            /**
             * 3秒内重复触发时忽略
             */
            @Override
            public void run() {
                long now = SystemClock.elapsedRealtime();
                // Only an accepted trigger updates the timestamp. For example, a trigger accepted
                // at 10000 ms makes one at 12500 ms be dropped (2500 < 3000), and one at 13000 ms
                // runs.
                if (now - lastTriggerTime < 3000L) {
                    return;
                }
                lastTriggerTime = now;

                // 通知其他会话登出
                for (int i = 0; i < handlers.size(); ++i) {
                    ResponseTarget target = handlers.get(i);
                    // The comparison is by identity, so the session that raised the trigger is not
                    // logged out by this loop.
                    if (target == from) {
                        continue;
                    }
                    ((PlatformFacade.LoginSession) target).handleLogout();
                }

                // The intent names no component, only an action, so any receiver registered for
                // that action gets the broadcast.
                Intent closeIntent = new Intent();
                closeIntent.setAction("com.baidu.platform.close");
                dispatcher.context.sendBroadcast(closeIntent);
                PlatformFacade.setLogEnabled(dispatcher.context, false);

                // This is null until setInvalidPassportCallback is called, and then the task ends
                // after the broadcast.
                InvalidPassportHandler invalidHandler = dispatcher.invalidPassportHandler;
                if (invalidHandler != null) {
                    invalidHandler.handle(dispatcher.context, from);
                }
            }
        }
    }

    /**
     * 失效验证处理类
     */
    public static class InvalidPassportHandler implements ActionHandler {

        /** 监听接口 **/
        public IResponse<Void> callback;
        /** 标记 **/
        public boolean enabled;

        /**
         * 构造方法
         *
         * @param callback 监听接口对象
         */
        public InvalidPassportHandler(IResponse<Void> callback) {
            this.callback = callback;
            // Nothing in this file sets enabled to false, so a new handler always passes the first
            // guard in handle.
            this.enabled = true;
        }

        @Override
        public void handle(Context context, ResponseTarget from) {
            // Both guards return silently, so the game gets no notice when the handler is disabled
            // or the callback is null.
            if (!enabled) {
                return;
            }
            if (callback == null) {
                return;
            }
            ((PlatformFacade.LoginSession) from).getChannelCode();
            // The message is the string found under that resource name, followed by ":91". The
            // callback gets result code 0 and a null extra.
            String msg = ThreadPools.getString(context, "bdp_passport_invalid_passport") + ":91";
            callback.onResponse(0, msg, null);
        }
    }
}
