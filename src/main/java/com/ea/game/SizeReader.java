/*
 * Reads fixed-layout records from a resource stream: readSize keeps the second and third shorts as
 * static width and height, and skipRecord moves past five shorts and five bytes without touching
 * them.
 */
package com.ea.game;

import com.ea.sdk.ResourceStream;
import java.io.IOException;

public class SizeReader implements LayoutConstants {

	public static int width;
	public static int height;

	public SizeReader() {
	}

	static void readSize(ResourceStream s) throws IOException {
		s.readShort();
		width = s.readShort();
		height = s.readShort();
		s.readShort();
		s.readShort();
		s.readShort();
	}

	static void skipRecord(ResourceStream s) throws IOException {
		s.readShort();
		s.readShort();
		s.readShort();
		s.readShort();
		s.readShort();
		int byte0 = s.read() & 255;
		int byte1 = s.read() & 255;
		int byte2 = s.read() & 255;
		int byte3 = s.read() & 255;
		int byte4 = s.read() & 255;
	}

}
