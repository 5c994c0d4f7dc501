/*
 * Checks that SnapshotHelper turns a VideoPlayer frame into a bitmap passed to a callback on the
 * main looper, and passes null when there is nothing to capture.
 */
package com.tencent.rtmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.tencent.rtmp.player.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotHelperTest {
    @Test
    public void snapshotTurnsThePlayersBgraFrameIntoAnArgbBitmap() {
        List<Bitmap> got = new ArrayList<>();
        // Two pixels in B, G, R, A byte order: 10 20 30 FF becomes ARGB 0xFF302010, and 01 02 03
        // 80 becomes 0x80030201.
        byte[] bgra = {0x10, 0x20, 0x30, (byte) 0xFF, 1, 2, 3, (byte) 0x80};
        SnapshotHelper.takeSnapshot(got::add, new VideoPlayer(bgra, 2, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(0xFF302010, got.get(0).getPixel(0, 0));
        assertEquals(0x80030201, got.get(0).getPixel(1, 0));
        // Each request gets one answer.
        SnapshotHelper.bitmapFromBytes(bgra, 2, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
    }

    @Test
    public void noPlayerOrAnEmptyFrameGivesNull() {
        List<Bitmap> got = new ArrayList<>();
        // A null player and two empty 0x0 frames each answer null once; the count of 3 shows
        // snapshotView(null) delivers nothing to this callback.
        SnapshotHelper.takeSnapshot(got::add, null);
        SnapshotHelper.takeSnapshot(got::add, new VideoPlayer(new byte[0], 0, 0));
        SnapshotHelper.takeSnapshot(got::add, new VideoPlayer(new byte[0], 0, 0));
        SnapshotHelper.snapshotView(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, got.size());
        for (Bitmap bitmap : got) {
            assertNull(bitmap);
        }
    }
}
