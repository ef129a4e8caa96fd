package com.sysano.loader;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	public static final boolean TESTER_BUILD = true;
	public static final boolean TESTER_BUNDLED_OVERLAY_ENABLED = true;
	public static final String TESTER_OVERLAY_VERSION = "1.0.43";
	public static final String TESTER_OVERLAY_SHA256 = "5301c643fc761990a9ad42a43902af8661360fb6c02074655978e5aa981ce98d";
	public static final String TESTER_OVERLAY_MANIFEST_SHA256 = "f62c48af7b330e0ffc2653e5f1a066780dac845916e99c460ccc6214bd927cb8";
	public static final long TESTER_OVERLAY_SIZE_BYTES = 8984608L;
	public static final String TESTER_OVERLAY_PUBLIC_KEY_B64 = "MCowBQYDK2VwAyEA0STIZUtjD1qhoVc43/g4QVnpvdPnq2mHyZZ+G9F8Y4M=";
	public static final String RELEASE_PUBLIC_KEY_B64 = "MCowBQYDK2VwAyEAxGI08v8QqQ8Jq0vN25rtvLifzyOVrvXIzFfE4J0tmos=";
	public static final String MARKET_PUBLIC_KEY_B64 = "MCowBQYDK2VwAyEAOEcS1NgPeY22bP0d1upgJKYOfcFoPZtidscLGzTtlPI=";
	public static final String API_BASE_URL = "https://api-primary.example";
	public static final String API_FALLBACK_BASE_URL = "https://api-fallback.example";
	public static final int VERSION_CODE = 45;
	public static final String VERSION_NAME = "2.1.0-rc.31";
	public static final String APPLICATION_ID = "com.sysano.loader.tester";
	public static final String BUILD_TYPE = "closedTester";
}
