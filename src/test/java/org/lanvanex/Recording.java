package org.lanvanex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Writes a recording as the recorder does: the output cut into frames of frameLength bytes, one
 * second apart, each padded to 50 bytes with '#' and its time and length fields.
 */
public class Recording {

	public static File write(File file, String output, int frameLength) throws IOException {
		byte[] bytes = output.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int start = 0, second = 1000; start < bytes.length; start += frameLength, second++) {
			int length = Math.min(frameLength, bytes.length - start);
			byte[] frame = new byte[32];
			Arrays.fill(frame, (byte) '#');
			System.arraycopy(bytes, start, frame, 0, length);
			out.write(frame);
			out.write(String.format("%010d%06d%02d", second, 0, length).getBytes(StandardCharsets.US_ASCII));
		}
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}
}
