/*
 * Checks FontRasterizer's font handles, measuring and rasterizing on a launched game screen, since
 * MainActivity.onCreate hands it the app's assets. NATIVE graphics mode makes Robolectric draw
 * real pixels. ink() turns a glyph into one number by summing its alpha, so two fonts can be
 * compared by weight.
 */
package com.renmetro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** FontRasterizer as the engine calls it, once MainActivity has handed it the app's assets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontRasterizerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startApp() throws Exception {
        Launch.game(folder.newFolder().toPath());
    }

    /** The summed alpha of a rasterized code point. */
    private static long ink(int font, int codePoint) {
        int[] metric = FontRasterizer.measure(font, codePoint);
        // metric[0] and metric[1] serve as width and height, at four bytes per pixel.
        ByteBuffer buffer = ByteBuffer.allocate(metric[0] * metric[1] * 4);
        assertTrue(FontRasterizer.rasterize(font, codePoint, buffer, metric[0], metric[1]));
        long ink = 0;
        // Every fourth byte from index 3 is alpha; & 0xff reads it as unsigned.
        for (int i = 3; i < buffer.capacity(); i += 4) ink += buffer.get(i) & 0xff;
        return ink;
    }

    @Test
    public void tahomaIsMeasuredAndRasterizedFromTheBundledFont() {
        int font = FontRasterizer.createFont(24, false, "Tahoma");
        int[] metric = FontRasterizer.measure(font, 'W');
        assertEquals(5, metric.length);
        // metric[3] is in fixed point, so 10 << FIXED_SHIFT stands for 10 whole units.
        assertTrue(metric[0] > 10 && metric[1] >= 24 && metric[3] > 10 << FontRasterizer.FIXED_SHIFT);
        assertTrue(ink(font, 'W') > 0);
        // Without the asset Tahoma would fall back to the default sans-serif face.
        assertFalse(Arrays.equals(metric,
                FontRasterizer.measure(FontRasterizer.createFont(24, false, "sans-serif"), 'W')));
        int[] space = FontRasterizer.measure(font, ' ');
        assertEquals(0, space[2]);
        assertEquals(0, space[4]);
    }

    @Test
    public void unknownIdsAliasAndSizesTakeTheirBranches() {
        // Unknown ids such as 9999 and -1 measure as null.
        assertNull(FontRasterizer.measure(9999, 'A'));
        assertNull(FontRasterizer.measure(-1, 'A'));
        assertFalse(FontRasterizer.rasterize(9999, 'A', ByteBuffer.allocate(64), 4, 4));
        int bold = FontRasterizer.createFont(24, false, "Tahoma");
        // A null buffer or a zero width also makes rasterize return false.
        assertFalse(FontRasterizer.rasterize(bold, 'A', null, 4, 4));
        assertFalse(FontRasterizer.rasterize(bold, 'A', ByteBuffer.allocate(64), 0, 4));

        // The TahomaName alias is the same font without the synthetic bold, so it leaves less ink.
        int plain = FontRasterizer.createFont(24, false, "TahomaName");
        assertTrue(ink(plain, 'W') < ink(bold, 'W'));

        // Size 0 measures the same as 12, and -24 the same as 24.
        int twelve = FontRasterizer.createFont(12, false, "Tahoma");
        assertArrayEquals(FontRasterizer.measure(twelve, 'M'),
                FontRasterizer.measure(FontRasterizer.createFont(0, false, "Tahoma"), 'M'));
        assertArrayEquals(FontRasterizer.measure(bold, 'M'),
                FontRasterizer.measure(FontRasterizer.createFont(-24, false, "Tahoma"), 'M'));
    }
}
