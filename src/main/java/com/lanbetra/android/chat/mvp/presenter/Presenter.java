/*
 * Exposes the display a presenter drives, typed by the display interface.
 */
package com.lanbetra.android.chat.mvp.presenter;

import com.lanbetra.android.chat.mvp.view.BaseDisplay;

/**
 * MVP框架
 * Presenter接口，处理view与modle交互
 */
public interface Presenter<D extends BaseDisplay> {

	D getDisplay();
}
