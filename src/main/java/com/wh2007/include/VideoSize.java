/*
 * Converts between integer size codes and pixel dimensions. The two-int constructor classifies
 * dimensions through getVideoSize, and the one-int constructor expands a code through
 * getWHVideoSize. getVideoSizeFor tags any dimensions as SIZE_OTHER without classifying them.
 * getWHVideoSizeDes gives the text form of a code. Instances are mutable holders with public
 * fields.
 */
package com.wh2007.include;

import java.io.Serializable;

public class VideoSize implements Serializable {

	/**
	 * Codes 0 to 7 name the fixed resolutions, SIZE_UNKNOWN marks an unmatched pair and SIZE_OTHER
	 * marks arbitrary dimensions from getVideoSizeFor.
	 */
	public static final int SIZE_UNKNOWN = -1;
	public static final int SIZE_240P = 0;
	public static final int SIZE_288P = 1;
	public static final int SIZE_432P = 2;
	public static final int SIZE_480P = 3;
	public static final int SIZE_576P = 4;
	public static final int SIZE_600P = 5;
	public static final int SIZE_720P = 6;
	public static final int SIZE_1080P = 7;
	public static final int SIZE_OTHER = 8;

	/**
	 * A default instance describes an unknown 0x0 size until a constructor or factory fills it in.
	 */
	public int size = SIZE_UNKNOWN;
	public int width = 0;
	public int height = 0;

	public VideoSize() {

	}

	/**
	 * Width and height come from the lookup, but the code is stored as passed, so an unknown code
	 * such as 42 gives 320x240 with size 42.
	 */
	public VideoSize(int videoSizeNum) {
		VideoSize temp = VideoSize.getWHVideoSize(videoSizeNum);
		width = temp.width;
		height = temp.height;
		size = videoSizeNum;
	}
	
	/**
	 * Example: (720, 1280) classifies as SIZE_720P, while (100, 100) keeps its dimensions with
	 * size SIZE_UNKNOWN.
	 */
	public VideoSize(int w, int h) {
		this.width = w;
		this.height = h;
		this.size = getVideoSize(w, h);
	}
	
	/**
	 * Each resolution matches in landscape or portrait order. Any other pair, including zero or
	 * negative values, returns SIZE_UNKNOWN and never SIZE_OTHER.
	 */
	public static int getVideoSize(int width, int height) {
		if ((width == 320 && height == 240) || (width == 240 && height == 320)) {
			return SIZE_240P;
		} else if ((width == 352 && height == 288) || ((width == 288 && height == 352))) {
			return SIZE_288P;
		} else if ((width == 768 && height == 432) || ((width == 432 && height == 768))) {
			return SIZE_432P;
		} else if ((width == 640 && height == 480) || ((width == 480 && height == 640))) {
			return SIZE_480P;
		} else if ((width == 720 && height == 576) || ((width == 576 && height == 720))) {
			return SIZE_576P;
		} else if ((width == 800 && height == 600) || ((width == 600 && height == 800))) {
			return SIZE_600P;
		} else if ((width == 1280 && height == 720) || ((width == 720 && height == 1280))) {
			return SIZE_720P;
		} else if ((width == 1920 && height == 1080) || ((width == 1080 && height == 1920))) {
			return SIZE_1080P;
		} else {
			return SIZE_UNKNOWN;
		}
	}

	/**
	 * Always returns landscape dimensions. Any code outside 0 to 7, including SIZE_UNKNOWN and
	 * SIZE_OTHER, falls back to 320x240 with size SIZE_240P.
	 */
	public static VideoSize getWHVideoSize(int nWhDef) {

		VideoSize vz = new VideoSize();
		switch (nWhDef) {
		case SIZE_240P:
			vz.width = 320;
			vz.height = 240;
			vz.size = SIZE_240P;
			break;
		case SIZE_288P:
			vz.width = 352;
			vz.height = 288;
			vz.size = SIZE_288P;
			break;
		case SIZE_432P:
			vz.width = 768;
			vz.height = 432;
			vz.size = SIZE_432P;
			break;
		case SIZE_480P:
			vz.width = 640;
			vz.height = 480;
			vz.size = SIZE_480P;
			break;
		case SIZE_576P:
			vz.width = 720;
			vz.height = 576;
			vz.size = SIZE_576P;
			break;
		case SIZE_600P:
			vz.width = 800;
			vz.height = 600;
			vz.size = SIZE_600P;
			break;
		case SIZE_720P:
			vz.width = 1280;
			vz.height = 720;
			vz.size = SIZE_720P;
			break;
		case SIZE_1080P:
			vz.width = 1920;
			vz.height = 1080;
			vz.size = SIZE_1080P;
			break;
		default:
			vz.width = 320;
			vz.height = 240;
			vz.size = SIZE_240P;
			break;
		}
		return vz;
	}

	/**
	 * Dimensions are kept unclassified, so even 1280x720 gets SIZE_OTHER here.
	 */
	public static VideoSize getVideoSizeFor(int width, int height) {
		VideoSize videoSize = new VideoSize();
		videoSize.width = width;
		videoSize.height = height;
		videoSize.size = SIZE_OTHER;

		return videoSize;
	}
	
	/**
	 * Mirrors getWHVideoSize, with the same 320x240 text for unmatched codes.
	 */
	public static String getWHVideoSizeDes(int nWhDef) {
		switch (nWhDef) {
		case SIZE_240P:
			return "320x240";
		case SIZE_288P:
			return "352x288";
		case SIZE_432P:
			return "768x432";
		case SIZE_480P:
			return "640x480";
		case SIZE_576P:
			return "720x576";
		case SIZE_600P:
			return "800x600";
		case SIZE_720P:
			return "1280x720";
		case SIZE_1080P:
			return "1920x1080";
		default:
			return "320x240";
		}
	}
	
	@Override
	public String toString() {
		return width + "x" + height;
	}
}
