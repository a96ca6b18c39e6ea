package com.zalrolin.daram.db;

import com.zalrolin.daram.ErrorMessages;
import com.zalrolin.daram.HMDSDK;

/**
 * 把操作结果切回主线程，再回调给上层的 {@link HMDSDK.ActionResultListener}。
 */
public final class MainThreadResultCallback implements ActionCallback {

    public final HMDSDK.ActionResultListener listener;

    public MainThreadResultCallback(HMDSDK.ActionResultListener callback) {
        this.listener = callback;
    }

    /**
     * 成功：切到主线程回 {@code onSuccess()}。
     */
    public void notifySuccess() {
        // The listener always runs on the main looper through the shared handler, never on the
        // calling thread. A null listener is told nothing.
        Runnable runnable = () -> { if (listener != null) listener.onSuccess(); };
        LocalLibraryDb.mainHandler.post(runnable);
    }

    /**
     * 失败：切到主线程回 {@code onFail}，错误码固定为 {@code -2}。
     *
     * @param error 失败消息；传 null/空串时用 {@code -2} 的默认消息
     */
    public void notifyFail(String error) {
        // Every failure reports code -2; a null or empty message becomes the default text for -2.
        Runnable runnable = () -> { if (listener != null) listener.onFail(
                new HMDSDK.ErrorInfo(-2,
                        error == null || error.isEmpty()
                                ? ErrorMessages.getErrorMessage(-2) : error)); };
        LocalLibraryDb.mainHandler.post(runnable);
    }
}
