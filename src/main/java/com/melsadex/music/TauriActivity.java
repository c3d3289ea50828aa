/*
 * Base activity that ties its lifecycle callbacks to static state held in PluginManager. After the
 * superclass setup in onCreate it passes itself to PluginManager.b. On destruction it removes
 * itself from the shared LinkedHashMap and, if it was the object stored in PluginManager.c, puts
 * another remaining entry there instead.
 */
package com.melsadex.music;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.Dispatcher;
import unnamed.ObjectUtil;

public abstract class TauriActivity extends WryActivity {
	@Override
	public final boolean isFeatureEnabled() {
		// Always returns false.
		return false;
	}

	public final PluginManager getPluginManager() {
		return PluginManager.a;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration happens only after the superclass has finished its own creation.
		super.onCreate(savedInstanceState);
		PluginManager.b(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Iterator it = PluginManager.d.values().iterator();
		while (it.hasNext()) {
			PluginHandle handle = (PluginHandle) it.next();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Iterator it = PluginManager.d.values().iterator();
		while (it.hasNext()) {
			PluginHandle handle = (PluginHandle) it.next();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Iterator it = PluginManager.d.values().iterator();
		while (it.hasNext()) {
			PluginHandle handle = (PluginHandle) it.next();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Iterator it = PluginManager.d.values().iterator();
		while (it.hasNext()) {
			PluginHandle handle = (PluginHandle) it.next();
		}
		// Keys are cast to Dispatcher below, so every key in this map must be a Dispatcher.
		LinkedHashMap map = PluginManager.b;
		map.remove(this);
		if (!ObjectUtil.areEqual(PluginManager.c, this)) {
			return;
		}
		// Hand the current slot to the first remaining activity, if any.
		Iterable iterable = map.keySet();
		iterable.getClass();
		Object obj = null;
		// LinkedHashMap.keySet is not a List, so the iterator branch runs and picks the
		// earliest-inserted remaining key; with no keys left, PluginManager.c becomes null.
		if (iterable instanceof List) {
			List list = (List) iterable;
			if (!list.isEmpty()) {
				obj = list.get(0);
			}
		} else {
			Iterator it2 = iterable.iterator();
			if (it2.hasNext()) {
				obj = it2.next();
			}
		}
		PluginManager.c = (Dispatcher) obj;
	}

	@Override
	public final void onRestart() {
		super.onRestart();
		Iterator it = PluginManager.d.values().iterator();
		while (it.hasNext()) {
			PluginHandle handle = (PluginHandle) it.next();
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		intent.getClass();
		super.onNewIntent(intent);
		Iterator it = PluginManager.d.values().iterator();
		while (it.hasNext()) {
			PluginHandle handle = (PluginHandle) it.next();
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		newConfig.getClass();
		super.onConfigurationChanged(newConfig);
		Iterator it = PluginManager.d.values().iterator();
		while (it.hasNext()) {
			PluginHandle handle = (PluginHandle) it.next();
		}
	}
}
