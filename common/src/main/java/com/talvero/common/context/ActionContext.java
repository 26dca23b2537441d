/*
 * Holds one action string per thread in a ThreadLocal; every set must be followed by clear, since
 * pooled threads otherwise carry the value into later requests.
 */
package com.talvero.common.context;

/**
 * 当前线程正在处理的操作（"METHOD URI"），由 ActionContextFilter 在请求期间设置
 */
public final class ActionContext {

    private static final ThreadLocal<String> ACTION = new ThreadLocal<>();

    private ActionContext() {
    }

    public static void set(String action) {
        ACTION.set(action);
    }

    public static String get() {
        return ACTION.get();
    }

    public static void clear() {
        ACTION.remove();
    }
}
