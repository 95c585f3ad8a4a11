package com.wh2007.mvp.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Presenters reach the view through viewProxy, so calls after detachView are dropped instead of
 * reaching a dead view.
 */
public abstract class BasePresenter<T extends MvpView> implements MvpPresenter<T>, InvocationHandler {
    private T view;
    public T viewProxy;

    @Override
    public void attachView(T view) {
        this.view = view;
        this.viewProxy = (T) Proxy.newProxyInstance(
                view.getClass().getClassLoader(),
                view.getClass().getInterfaces(),
                this);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Once detached, every call through viewProxy returns null.
        if (view == null) {
            return null;
        }
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(view, args);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }
}
