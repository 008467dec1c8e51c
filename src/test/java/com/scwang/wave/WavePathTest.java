/*
 * Builds one WavePath in native graphics mode, so its Path holds real geometry, and samples it.
 * The test checks that the wave reaches x 300, stays between y 160 and 200 inside 0 < x < 300, and
 * crosses y 180 toward smaller y twice.
 */
package com.scwang.wave;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WavePathTest {

    @Test
    public void twoPeriodsAcrossScaledWidthBetweenCrestAndBottom() {
        // amplitudeRatio 0.5 × amplitudeFactor 40 gives waveTop 20.
        WavePath wave = new WavePath(0, 0, 0, 1.5f, 0.5f, 100, 200, 40);
        assertEquals(300, wave.waveWidth);

        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxX = 0;
        int crossings = 0;
        // Starting at 180 means that a first in-range point with y below 180 also counts as a
        // crossing.
        float previous = 180;
        // approximate gives triples of fraction along the path, x and y, with at most 0.25 px
        // error.
        float[] points = wave.path.approximate(0.25f);
        for (int i = 0; i < points.length; i += 3) {
            float x = points[i + 1], y = points[i + 2];
            maxX = Math.max(maxX, x);
            if (x > 0 && x < 300) {
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                if (previous >= 180 && y < 180) crossings++;
                previous = y;
            }
        }
        assertEquals(300, maxX, 0);
        assertEquals(160, minY, 0.5);
        assertEquals(200, maxY, 0.5);
        assertEquals(2, crossings);
    }
}
