/*
 * Installs LeakCanary when the application process starts, before any activity is created.
 */
package com.bellator.android.tmval.application;

import android.app.Application;

import com.squareup.leakcanary.LeakCanary;

public class DSLApplication extends Application {
	@Override
	public void onCreate(){
		super.onCreate();
		LeakCanary.install(this);
	}

}
