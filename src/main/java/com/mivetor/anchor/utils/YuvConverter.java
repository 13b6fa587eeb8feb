package com.mivetor.anchor.utils;

/**
 * This class offers a few methods for converting frames (in the yuv format) in common ways
 */
public class YuvConverter {
	/**
	 * Converts an NV21 frame to ARGB format (which android knows how to paint)
	 * @param argb The array which will receive the converted bits
	 * @param yuv The NV21-formatted frame
	 * @param width The width of the frame
	 * @param height The height of the frame
	 */
	public static void convertNv21ToArgb(int[] argb, byte[] yuv, int width, int height) {
		// argb needs width * height entries; yuv needs the luma plane plus one interleaved chroma
		// row of width bytes for each pair of rows. For example, a 4x2 frame needs 8 + 4 = 12
		// bytes.
		final int frameSize = width * height;

		// Loop over all the rows in the image
		for (int y = 0, uv = 0, yp = 0; y < height; y++) {
			// Every second row of pixels shares a single set of U and V values
			uv = frameSize + (y >> 1) * width;

			// The U and V values are two bytes long, and we only have one per 2 pixels, so every odd pixel will need to reuse the last found pair of color values
			int cb = 0;
			int cr = 0;

			// Loop over the pixels in the row
			for (int x = 0; x < width; x++, yp++) {
				// Get the Y of the current pixel
				int y1192 = 1192 * (Math.max(((yuv[yp] & 0xff) - 16), 0));

				// If this is an even numbered pixel
				if ((x & 1) == 0) {
					// Update the cr and cb values
					cr = (yuv[uv++] & 0xff) - 128;
					// NV21 stores each chroma pair V first, then U, so cr is read before cb.
					cb = (yuv[uv++] & 0xff) - 128;
				}

				// Get the R, G and B conversions for the current Y and the last found cr and cb values
				int r = y1192 + 1634 * cr;
				// These sums carry 10 fractional bits, so 262143 (2^18 - 1) is the top of the
				// 8-bit range after scaling. The shifts by 6, -2 and -10 drop those bits and place
				// each channel in its byte: r = 262143 gives 0xff0000.
				int g = y1192 - 833 * cr - 400 * cb;
				int b = y1192 + 2066 * cb;

				// Clamp the R, G, B values to [0, 262143]
				r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
				g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
				b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

				// Store the converted values to the argb array
				argb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	/**
	 * Interleaves the two chroma planes of a planar yuv frame, the values of the second plane
	 * taking the even positions and those of the first plane the odd ones
	 * @param yuv The frame
	 * @param width The frame's width
	 * @param height The frame's height
	 * @return A copy of the frame with the chroma values interleaved
	 */
	public static byte[] swapChromaPlanes(byte[] yuv, int width, int height) {
		// The chroma area is taken as frameSize / 2 bytes, split into two planes of frameSize / 4.
		// For a 4x2 frame, bytes 8..9 land at 9 and 11, and bytes 10..11 land at 8 and 10.
		int frameSize = width * height;
		int uvSize = frameSize / 2;
		// The clone keeps the Y plane, and every chroma byte is then overwritten.
		byte[] newYuv = yuv.clone();

		// Copy the values of the first chroma plane to every odd byte after the Y plane
		for (int i = frameSize, v = 0; i < (frameSize + (uvSize / 2)); i++) {
			newYuv[frameSize + 1 + v++] = yuv[i];
			v++;
		}

		// Now copy the values of the second chroma plane to every even byte
		for (int i = frameSize + (uvSize / 2), u = 0; i < (frameSize + uvSize); i++) {
			newYuv[frameSize + u++] = yuv[i];
			u++;
		}

		return newYuv;
	}

	/**
	 * Rotates a frame in the yuv format
	 * @param yuv The frame
	 * @param width The frame's width
	 * @param height The frame's height
	 * @return A copy of the frame, rotated 90 degrees counter-clockwise
	 */
	public static byte[] rotateYuv420(byte[] yuv, int width, int height) {
		// The output size assumes 4:2:0 with even sizes. The rotated frame is height wide and
		// width tall.
		byte[] newBuffer = new byte[(width * height * 3) / 2];
		int x, y;

		int outputLine = 0;
		for (x = width - 1; x >= 0; --x) {
			for (y = 0; y < height; ++y) {
				newBuffer[outputLine++] = yuv[y * width + x];
			}
		}

		// The V plane starts after a quarter-sized U plane. For a 4x2 frame, U is at 8 and V is at
		// 10.
		int uOffset = width * height;
		int vOffset = uOffset * 5 / 4;
		int q = width / 2;
		int p = height / 2;
		int uOutput = uOffset;
		int vOutput = vOffset;

		for (x = q - 1; x >= 0; --x) {
			for (y = 0; y < p; ++y) {
				newBuffer[uOutput++] = yuv[uOffset + y * q + x];
				newBuffer[vOutput++] = yuv[vOffset + y * q + x];
			}
		}

		return newBuffer;
	}
}
