package com.zalmelia.box;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
