/*
 * Base presenter that stores the attached view and exposes viewProxy, a dynamic proxy that
 * forwards each call to that view while it is attached. After detachView, or when the view's
 * method throws, proxy calls return a type-appropriate default instead. The lifecycle hooks are
 * empty for subclasses to override.
 */
package com.wh2007.mvp.base;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class BasePresenter<T extends MvpView> implements MvpPresenter<T>, InvocationHandler {
    private T view;
    public T viewProxy;

    @Override
    public void attachView(T view) {
        this.view = view;
        // The proxy implements only the interfaces declared directly on the view's concrete class,
        // so callers use viewProxy through one of those interfaces.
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
        // Once detached, every call through viewProxy returns null, or 0 or false for a
        // primitive result.
        if (view == null) {
            return defaultResult(method);
        }
        if (method == null) {
            return null;
        }
        try {
            // An exception thrown by the view method is printed and swallowed, and the call then
            // falls through to the default result.
            return method.invoke(view, args);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return defaultResult(method);
    }

    private static Object defaultResult(Method method) {
        Class<?> type = method.getReturnType();
        // A fresh one-element primitive array holds that type's zero value, such as 0 for int or
        // false for boolean. Void and object types yield null.
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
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
