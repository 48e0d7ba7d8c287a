package com.ea.sdk;

/**
 * Stand-in for the older more-games implementation. SDKMoreGames hands its calls here only when
 * SdkFlags.isDefaultImpl() is false, which it never is in this build, so each member does nothing.
 */
class SDKMoreGames16 {
	SDKMoreGames16(int width, int height) {
	}

	void launchUri(String uri) {
	}

	void setMode(String mode) {
	}

	void handleInput() {
	}

	boolean isActive() {
		return false;
	}

	void paint(SdkGraphics g) {
	}

	void setFonts(Object[] fonts) {
	}

	byte processKey(int key) {
		return 0;
	}

	void setProductData(byte[] data) {
	}

	boolean isEnabled() {
		return false;
	}

	void paintBackground(SdkGraphics g) {
	}

	void dismiss() {
	}

	void setTopBanner(SdkString text) {
	}

	void setBottomBanner(SdkString text) {
	}

	void openLink(String uri) {
	}

	void initialize() {
	}

	String readProperty(String property) {
		return null;
	}

	void selectItem(int index) {
	}

	void drawLeftArrow(SdkGraphics g, int x, int y) {
	}

	void drawRightArrow(SdkGraphics g, int x, int y) {
	}

	void drawButton(SdkGraphics g, int y, int width, SdkString text, boolean hasFocus) {
	}

	static byte getKeyIndex(int key) {
		return -1;
	}

	static int mapKey(int key) {
		return key;
	}
}
