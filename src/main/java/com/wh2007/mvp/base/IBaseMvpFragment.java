/*
 * Base fragment for the MVP screens. It inflates its layout once and reuses that root view across
 * view recreations, rebinding ButterKnife and reattaching the presenter each time onCreateView
 * runs. The presenter receives the lifecycle callbacks and is detached in onDetach. lazyFetchData
 * runs once per view lifetime, as soon as the view exists and the fragment is visible to the user,
 * and the flags reset in onDestroyView so a recreated view fetches again. initView and initIntent
 * run in onAttach, and initListener runs in onActivityCreated.
 */
package com.wh2007.mvp.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import com.wh2007.mvp.config.LogUtils;

public abstract class IBaseMvpFragment<T extends MvpPresenter> extends Fragment implements MvpView {
    /**
     * Simple class name, used as the prefix of every lifecycle log line.
     */
    public final String className = getClass().getSimpleName();
    // 布局Id
    protected int layoutId = 0;

    protected Context context;
    protected View rootView;
    protected Unbinder unbinder;

    /**
     * viewCreated is true between onViewCreated and onDestroyView. lazyFetched stops a second
     * fetch within that span.
     */
    private boolean viewCreated = false;
    private boolean lazyFetched = false;

    /**
     * True between onStart and onStop.
     */
    protected boolean started = false;

    protected T presenter;

    public IBaseMvpFragment(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Called from both onViewCreated and setUserVisibleHint(true), and whichever comes second
     * triggers the fetch. For example, a visibility hint before the view exists does nothing, and
     * onViewCreated then fetches.
     */
    private void tryLazyFetch() {
        if (this.getUserVisibleHint() && !lazyFetched && viewCreated) {
            lazyFetched = true;
            lazyFetchData();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.logObject(className + "------>onActivityCreated");

        initListener();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.logObject(className + "------>onAttach");
        // Falls back to the host activity when the given context is null.
        if (context != null) {
            this.context = context;
        } else {
            this.context = getActivity();
        }
        // Runs in onAttach, before onCreateView, so layout views are not yet available here.
        initView();

        initIntent();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logObject(className + "------>onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.logObject(className + "------>onCreateView");

        // Inflated only on the first call. Later calls reuse the same view tree and its state.
        if (rootView == null) {
            rootView = inflater.inflate(layoutId, container, false);

        }
        // A reused view may still sit in its old container, and Android rejects adding a view that
        // already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // Rebinds against the reused root each time, so bound fields point at the same views.
        unbinder = ButterKnife.bind(this, rootView);

        onViewInflated(inflater);

        // Runs on every view creation, so the presenter's view proxy is rebuilt for each one.
        if (presenter != null) {
            presenter.attachView(this);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logObject(className + "------>onDestroy");
        // Unbinding happens only here, not in onDestroyView.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.logObject(className + "------>onDestroyView");
        // Resetting both flags lets the next view instance trigger its own lazy fetch.
        lazyFetched = false;
        viewCreated = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.logObject(className + "------>onDetach");
        // The presenter is detached only when the fragment leaves its activity, and the field is
        // kept.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.logObject(className + "------>onPause");
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.logObject(className + "------>onResume");
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.logObject(className + "------>onStart");
        started = true;
        if (presenter != null) {
            presenter.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.logObject(className + "------>onStop");
        started = false;
        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.logObject(className + "------>onViewCreated");
        viewCreated = true;
        tryLazyFetch();
    }

    protected void initIntent() {
        getActivity().getIntent();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a change to visible can trigger a fetch. Hiding the fragment does nothing here.
        if (isVisibleToUser) {
            tryLazyFetch();
        }
    }

    // ---------------------------------------------------------------------

    /**
     * view inflate 完毕后调用，可用来注册listener
     */
    protected void onViewInflated(LayoutInflater inflater) {
    }

    /**
     * Called from onActivityCreated, after onCreateView, so bound views exist by then.
     */
    protected void initListener() {
    }

    protected abstract void initView();

    /**
     * 仅在Fragment处于可见时候调用，可用于懒加载fetch数据
     */
    protected void lazyFetchData() {
        // The default only logs. Overrides run at most once per view lifetime, through
        // tryLazyFetch.
        LogUtils.logObject(className + "------>lazyFetchData");

    }

}
