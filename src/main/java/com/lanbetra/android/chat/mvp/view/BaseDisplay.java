package com.lanbetra.android.chat.mvp.view;

import android.app.Activity;

/**
 * 基础抽象层展示
 */
public interface BaseDisplay {

    /**
     * 展示错误提示
     *
     * @param text 文本
     */
    void showError(String text);

    /**
     * May return null; BasePresenter checks for that before finishing it.
     */
    Activity asActivity();
}
