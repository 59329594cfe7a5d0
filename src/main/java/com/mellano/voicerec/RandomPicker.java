package com.mellano.voicerec;

import java.util.Random;

class RandomPicker {

    private Random random;

    private int lastValue;

    public RandomPicker() {

        random = new Random();

    }

    public int nextRandom(int size) {

        int value;

        // avoid returning the same value twice in a row when possible
        do {

            value = random.nextInt(size);

        } while (value == lastValue && size > 1);

        lastValue = value;

        return value;

    }

}
