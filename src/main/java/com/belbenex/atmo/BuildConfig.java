package com.belbenex.atmo;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
