/*
 * Keeps a table of known values and, for the chosen index, derives a value that ExtraKeys.keyFor
 * turns into a string key. Callers call setIndex, then encode, then read getEncoded.
 */
package com.garnetia.opldpfmonitorfree;

import java.util.ArrayList;
import java.util.Random;

class ValueEncoder {
	private int value = 0;
	private int index = 0;
	private int bound = 9999;
	private int shortBound = 12;
	private int mediumBound = 62;
	private int wordBound = 64016;
	private int wordBoundNext = 64017;
	private int lowerWordBound = 62736;
	private int upperWordBound = 63505;
	private int multiplier = 2;

	private static ArrayList<Integer> knownValues = new ArrayList<>();
	private String encoded = "";

	ValueEncoder() {
		final Random randomizer = new Random();
		// knownValues is static, so each new instance appends these six values again.
		knownValues.add(64600);
		knownValues.add(61734);
		knownValues.add(64588);
		knownValues.add(312);
		knownValues.add(64581);
		knownValues.add(60);
		bound = randomizer.nextInt(bound);
		shortBound = randomizer.nextInt(shortBound);
		mediumBound = randomizer.nextInt(mediumBound);
		wordBound = randomizer.nextInt(wordBound);
		wordBoundNext = randomizer.nextInt(wordBoundNext);
		lowerWordBound = randomizer.nextInt(lowerWordBound);
		upperWordBound = randomizer.nextInt(upperWordBound);
	}

	private void compute() {
		encoded = ExtraKeys.keyFor(value);
	}

	String getEncoded() {
		return this.encoded;
	}

	void setIndex(int idx) {
		index = idx;
	}

	String toHex(int n) {
		return String.format("%02X", n);
	}

	/**
	 * With index 3, the key comes from (312 + 3 − MathUtils.retryLimit) × 2, and the final
	 * doubling changes only the stored value; index must be below the list size.
	 */
	void encode() {

		value = knownValues.get(index);
		value += index;
		value -= MathUtils.retryLimit;
		value *= multiplier;
		compute();
		value *= 2;
	}
}
