// Stand-in for the WeChat SDK (not served here): only the contact type the app names.
package com.tencent.mm.sdk;

public final class ConstantsUI {
	public static final class Contact {
	}
}
