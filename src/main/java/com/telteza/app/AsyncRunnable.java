/*
 * Runnable that delivers one finished Async result: kind 0 hands value to the success callback,
 * and any other kind casts value to Exception for the error callback.
 */
package com.telteza.app;

/** Async 投到主线程的结果：kind 0 交给成功回调，1 把异常交给失败回调。 */
public final class AsyncRunnable implements Runnable {
    public final int kind;
    public final Async.Then callback;
    public final Object value;
    public AsyncRunnable(Async.Then callback, Object value, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: Async.runSuccessCallback(callback, value); return;
            default: Async.runErrorCallback(callback, (Exception) value); return;
        }
    }
}
