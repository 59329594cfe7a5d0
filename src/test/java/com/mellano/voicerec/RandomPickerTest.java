package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The random choice of a response line never repeats the line just given, when it can. */
public class RandomPickerTest {

    @Test
    public void neverRepeatsTheLastValueWhenThereIsAChoice() {
        RandomPicker picker = new RandomPicker();
        int last = picker.nextRandom(2);
        for (int i = 0; i < 50; i++) {
            int next = picker.nextRandom(2);
            assertNotEquals(last, next);
            last = next;
        }
    }

    @Test
    public void aSingleChoiceIsGivenEveryTime() {
        RandomPicker picker = new RandomPicker();
        assertEquals(0, picker.nextRandom(1));
        assertEquals(0, picker.nextRandom(1));
    }
}
