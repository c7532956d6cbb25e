/*
 * Serves as the base for presenters by holding the bound display and shared services taken from an
 * AppFactory. The constructor reads the event bus, local data access and session once into final
 * fields, while getRemoteAccess asks the factory on every call. bindDisplay swaps the display and
 * finishes the previous one's activity first.
 */
package com.lanbetra.android.chat.mvp.presenter;

import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.mvp.EventBus;
import com.lanbetra.android.chat.mvp.view.BaseDisplay;
import com.lanbetra.android.chat.net.RemoteAccess;
import com.lanbetra.android.chat.sqllite.LocalDataAccess;

/**
 *
 * BasePresenter责任：
 * 1;bindDisplay()方法，功能为deplay的绑定、解绑
 * 2:提供factory字段，使子类操作配置得以基础访问
 * 3:提供getDisplay()方法，使子类操作display得以基础访问
 *
 * @param <D>
 */
public abstract class BasePresenter<D extends BaseDisplay> implements Presenter<D> {

	protected D display;

	protected AppFactory factory;

	protected final EventBus eventBus;    // 初始化加载eventBus

	protected final LocalDataAccess localDataAccess; //本地化数据库操作

	protected final Session session; // 当前会话信息

	/**
	 * The factory must be non-null, because the constructor calls it immediately.
	 */
	public BasePresenter(AppFactory factory) {
		this.factory = factory;
		this.eventBus = this.factory.getEventBus();
		this.localDataAccess = this.factory.getLocalDataAccess();
		this.session = this.factory.getSession();
	}

	@Override
	public D getDisplay() {
		return display;
	}

	protected RemoteAccess getRemoteAccess() {
		return factory.getRemoteAccess();
	}

	/**
	 * 可以处理当绑定第2个display时，首先将会释放上一个绑定的display
	 *
	 * @param display
	 */
	public void bindDisplay(D display) {

		// Binding the same display again finishes its own activity; passing null unbinds after
		// finishing the old one.
		if (this.display != null && this.display.asActivity() != null) {
			this.display.asActivity().finish();
		}
		this.display = display;
	}
}
