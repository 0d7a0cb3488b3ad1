package com.quatatec.filemanager.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Inflates getLayoutId() into rootView, then calls initView(). Subscriptions added to disposables
 * end with the view.
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;
    protected CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        super.onDestroyView();
    }

    public abstract int getLayoutId();

    public abstract void initView();

    /** Clears the page's selection after a send; pages without one keep this. */
    public void refreshData() {
    }
}
