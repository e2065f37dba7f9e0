/*
 * Owns one shared HTTP client with a pooled connection manager and runs requests on reusable
 * background threads. sendRequest and sendRequestWithProgress register the sender and hand it to
 * an idle or new worker. Progress requests share a single dialog and a static counter. A worker
 * that ran a progress request posts dismissTask to the app handler when it finishes, and the
 * dialog closes once the counter reaches zero. init must provide a Context before any progress
 * request.
 */
package com.aldelin.sgcp.util.http;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import com.aldelin.sgcp.util.AppHandlerHolder;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

public class HttpClientManager {
    private DefaultHttpClient httpClient = null;
    private ArrayList<HttpSender> pendingRequests;
    private static PoolingClientConnectionManager connectionManager;
    private static WeakReference<Context> contextRef;
    private static Dialog progressDialog;
    private static int progressRequests = 0;
    /**
     * Created during class loading, so the pool and route limits use ServerConfig's host and port
     * as read at that time.
     */
    private static HttpClientManager INSTANCE = new HttpClientManager();
    /**
     * Runs on the thread behind AppHandlerHolder.handler, which is also where the dialog is shown
     * and dismissed.
     */
    private static Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            // The dialog is shared, so it closes only when the last request with progress ends.
            if (progressRequests > 0) {
                progressRequests--;
            }
            if (progressRequests == 0) {
                dismissProgressDialog();
            }
        }
    };

    private HttpClientManager() {
        pendingRequests = new ArrayList<HttpSender>();
        initConnectionManager();
        httpClient = new DefaultHttpClient(connectionManager, createHttpParams());
    }

    public static HttpClientManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only a weak reference is kept, so a Context that has been collected makes
     * prepareProgressDialog log and skip creating a dialog.
     */
    public static HttpClientManager init(Context context) {
        contextRef = new WeakReference<Context>(context);
        return INSTANCE;
    }

    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    private void initConnectionManager() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only plain "http" is registered, on the configured port.
        schemeRegistry.register(new Scheme("http", Integer.valueOf(ServerConfig.port), PlainSocketFactory.getSocketFactory()));
        connectionManager = new PoolingClientConnectionManager();
        // Up to 100 connections in all and 50 per route by default, but only 20 to the configured
        // server route.
        connectionManager.setMaxTotal(100);
        connectionManager.setDefaultMaxPerRoute(50);
        HttpHost host = new HttpHost(ServerConfig.host, Integer.valueOf(ServerConfig.port));
        connectionManager.setMaxPerRoute(new HttpRoute(host), 20);
    }

    public void sendRequest(HttpSender httpSender) {
        // Senders are removed from this list only in close().
        pendingRequests.add(httpSender);
        ReusableWorkerThread.obtain().setDismissOnFinish(false).execute(httpSender);
    }

    public void sendRequestWithProgress(final HttpSender httpSender) {
        // If a dialog is already showing, no new one is made and its dismiss listener still calls
        // onFinish on the sender that created it. The counter below is raised either way.
        prepareProgressDialog(httpSender);
        showProgressDialog();
        // Raised once per progress request so that dismissTask, which lowers it once per finished
        // worker, closes the dialog only after the last one.
        progressRequests++;

        pendingRequests.add(httpSender);
        ReusableWorkerThread.obtain().setDismissOnFinish(true).execute(httpSender);
    }

    private boolean prepareProgressDialog(final HttpSender httpSender) {
        Context context = contextRef.get();
        if (context == null) {
            ErrorLogger.log("You must call getDialogInstance() before execRequestShowProgress()");
            return false;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            ErrorLogger.log("Progress is showing, operation cancel");
            return false;
        }

        progressDialog = ToastUtil.createProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal is how the sender's onFinish is reached for progress requests.
                httpSender.onFinish();
            }
        });
        return true;
    }

    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            try {
                ErrorLogger.log("Dialog Show");
                progressDialog.show();
            } catch (Exception e) {
                ErrorLogger.logException(e);
                // A dialog that failed to show is dropped, so dismissProgressDialog has nothing to
                // close.
                progressDialog = null;
            }
        }
    }

    private static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            progressDialog = null;
        }
    }

    /**
     * Calls onFinish on every sender ever registered since the last close, whether or not it has
     * finished, then forgets them all.
     */
    public void close() {
        for (HttpSender httpSender : pendingRequests) {
            httpSender.onFinish();
        }
        pendingRequests.clear();
    }


    private HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();
        // String keys from HttpClient's core parameter names. Timeouts are in milliseconds and
        // come from ServerConfig.
        params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        params.setParameter("http.protocol.content-charset", "utf-8");
        params.setParameter("http.connection.timeout", ServerConfig.connectTimeout);
        params.setParameter("http.socket.timeout", ServerConfig.socketTimeout);
        HttpClientParams.setCookiePolicy(params, "compatibility");
        return params;
    }

    /**
     * 可复用的工作线程，任务执行完后回到空闲队列等待下一个任务
     */
    public static class ReusableWorkerThread extends Thread {
        private Runnable task = null;
        private static Vector<ReusableWorkerThread> idleThreads = new Vector<ReusableWorkerThread>();
        private boolean dismissOnFinish = false;

        public ReusableWorkerThread() {
            start();
        }

        public ReusableWorkerThread setDismissOnFinish(boolean dismissOnFinish) {
            this.dismissOnFinish = dismissOnFinish;
            return this;
        }

        /**
         * Class-level lock, so two callers never receive the same idle thread. A new thread starts
         * at once and waits until execute supplies a task.
         */
        public static synchronized ReusableWorkerThread obtain() {
            ReusableWorkerThread t;

            if (idleThreads.size() == 0) {
                t = new ReusableWorkerThread();
            } else {
                t = idleThreads.elementAt(0);
                idleThreads.removeElementAt(0);
            }

            return t;
        }

        @Override
        public synchronized void run() {
            while (true) {
                if (task == null) {
                    try {
                        wait();

                    } catch (Exception ie) {
                    }
                } else {
                    synchronized (this) {
                        if (task != null) {
                            try {
                                task.run();
                            } catch (Exception e) {
                                // Exceptions are caught so a failing task does not end the loop,
                                // and the finally block still returns the thread to the idle list.
                                e.printStackTrace();
                            } finally {
                                task = null;
                                // Re-queued before the dismiss is posted, so obtain() may hand
                                // this thread out again while the post is still pending.
                                idleThreads.addElement(this);
                                if (dismissOnFinish) {
                                    AppHandlerHolder.handler.post(dismissTask);
                                }
                            }
                        }
                    }
                }
            }
        }

        public synchronized void execute(Runnable r) {
            task = r;
            notify();
        }
    }
}
