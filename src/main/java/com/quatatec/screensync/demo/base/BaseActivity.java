/*
 * Gives every demo screen a fixed onCreate sequence of empty hooks it may override, plus a binding
 * to SocketService. When the binding connects, the service and its connection manager are stored,
 * and then onServiceBound, initSocket and bindConnection run in that order. Binding completes
 * asynchronously, so those three hooks can run after initData. Subclasses must not use
 * socketService before onServiceBound. onDestroy undoes the binding at most once.
 */
package com.quatatec.screensync.demo.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quatatec.screensync.demo.socket.SocketService;
import com.quatatec.screensync.demo.socket.oksocket.interfaces.IConnectionManager;

/**
 * Base of the demo screens: calls the layout, view, data and listener hooks in that order, and
 * binds SocketService (flags 0, so it only connects once the service was started elsewhere).
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected Context mContext;
    protected Context context;
    protected SocketService socketService;
    protected IConnectionManager socketClient;
    /**
     * True only while a bind request has been accepted and not yet undone; it guards
     * unbindService.
     */
    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes SocketService hands back its own SocketBinder.
            socketService = ((SocketService.SocketBinder) service).getService();
            socketClient = socketService.getConnectionManager();
            // The subclass hooks run only after both fields above are set.
            onServiceBound();
            initSocket();
            bindConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        context = this;
        serviceBound = bindService(new Intent(this, SocketService.class), serviceConnection, 0);
        // Each stage has several equivalent empty hooks called back to back, so a subclass may
        // override whichever name it uses.
        initLayout(savedInstanceState);
        setupContentView(savedInstanceState);
        setContentLayout(savedInstanceState);
        initContentView(savedInstanceState);
        setContent(savedInstanceState);
        setupWindow(savedInstanceState);
        initView();
        initViews();
        bindViews();
        // Runs after the views are found and before their listeners are set.
        initData();
        initListener();
        initListeners();
        setListeners();
    }

    protected void initLayout(Bundle savedInstanceState) {
    }

    protected void setupContentView(Bundle savedInstanceState) {
    }

    protected void setContentLayout(Bundle savedInstanceState) {
    }

    protected void initContentView(Bundle savedInstanceState) {
    }

    protected void setContent(Bundle savedInstanceState) {
    }

    protected void setupWindow(Bundle savedInstanceState) {
    }

    protected void initView() {
    }

    protected void initViews() {
    }

    protected void bindViews() {
    }

    protected void initData() {
    }

    protected void initListener() {
    }

    protected void initListeners() {
    }

    protected void setListeners() {
    }

    protected void onServiceBound() {
    }

    protected void initSocket() {
    }

    protected void bindConnection() {
    }

    @Override
    public void onClick(View v) {
    }

    protected void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    protected void setOnClickListeners(View.OnClickListener listener, View... views) {
        for (View view : views) {
            // Null entries are skipped, so views missing from a layout can still be passed.
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    protected void setViewsClick(View.OnClickListener listener, View... views) {
        setOnClickListeners(listener, views);
    }

    protected void disconnect() {
        if (socketService != null) {
            socketService.disconnect();
        }
    }

    /**
     * Unbinds once; socketService is kept, so a subclass may still send after super.onDestroy().
     */
    protected void unbindSocketService() {
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onDestroy() {
        unbindSocketService();
        super.onDestroy();
    }
}
