package com.lanbetra.android.chat;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's search service, which Robolectric leaves out: as Android's Searchables does, it
 * finds the activity's own "android.app.searchable" meta-data, or that of the activity its
 * "android.app.default_searchable" names (the activity's, else the application's), and parses
 * that searchable xml. A test that opens
 * the search dialog names it in @Config(shadows = HostSearchManager.class).
 */
@Implements(SearchManager.class)
public class HostSearchManager {
	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
		// getInt returns 0 when the key is absent, and a resource id of 0 means there is none.
		if (info.metaData == null || info.metaData.getInt("android.app.searchable") == 0) {
			String target = info.metaData == null ? null : info.metaData.getString("android.app.default_searchable");
			// The activity names no default, so the application's meta-data is tried next.
			if (target == null) {
				Bundle appMeta = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
				target = appMeta == null ? null : appMeta.getString("android.app.default_searchable");
			}
			if (target == null) {
				// Nothing searchable anywhere: null, as SearchManager gives.
				return null;
			}
			info = pm.getActivityInfo(new ComponentName(app, target), PackageManager.GET_META_DATA);
		}
		XmlPullParser xml = info.loadXmlMetaData(pm, "android.app.searchable");
		// SearchableInfo's own parser is hidden and static, hence the reflection and the null
		// receiver.
		Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
				XmlPullParser.class, ComponentName.class);
		parse.setAccessible(true);
		// The component is that of the activity owning the xml, which may be the default rather
		// than the one asked for.
		return (SearchableInfo) parse.invoke(null, app, xml, new ComponentName(info.packageName, info.name));
	}
}
