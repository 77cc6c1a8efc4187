package com.weldabex.ttssetup;

import java.util.ArrayList;
import java.util.Random;

/**
 * Draws the added values in random order, each once per round; a new round starts when all have
 * been drawn.
 */
public class IntShuffleBag {
    private final ArrayList<Integer> mItems;
    private final Random mRandom = new Random();
    private int mLeft = 0;

    public IntShuffleBag(int capacity) {
        mItems = new ArrayList<>(capacity);
    }

    public void add(int value) {
        mItems.add(value);
        mLeft = mItems.size();
    }

    public int size() {
        return mItems.size();
    }

    /** Values not yet drawn this round are kept in mItems[0 .. mLeft-1]. */
    public int next() {
        if (mLeft < 1)
            mLeft = mItems.size();
        int i = mRandom.nextInt(mLeft);
        int value = mItems.get(i);
        mLeft--;
        mItems.set(i, mItems.get(mLeft));
        mItems.set(mLeft, value);
        return value;
    }
}
