package com.example.TtsNativeLib;

/**
 * A mock-up of Android resource definitions (R class).
 */
public final class R {
	public static final class string {
		public final static int app_name = 2131558432;
	}
	public static final class layout {
		public final static int main = 2131361831;
	}
	public static final class drawable {
		public final static int ic_launcher = 2131165279;
	}

}
