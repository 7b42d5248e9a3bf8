package com.belbenex.atmosphere;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
