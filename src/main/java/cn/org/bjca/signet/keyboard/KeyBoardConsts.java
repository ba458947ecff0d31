package cn.org.bjca.signet.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Digit of each PIN key: KeyBoardLayoutUtils gives the key for digit d the id 536875008 + d.
 */
public class KeyBoardConsts {

	public static Map<Integer, Character> numBoardMap = new HashMap<Integer, Character>();

	/**
	 * Rewrites the same ten entries each time, so calling it twice is harmless. For example,
	 * 536875015 maps to '7'.
	 */
	public static void initMap() {
		for (int d = 0; d < 10; d++) {
			numBoardMap.put(536875008 + d, (char) ('0' + d));
		}
	}
}
