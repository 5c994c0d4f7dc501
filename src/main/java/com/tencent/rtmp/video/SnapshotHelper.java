/*
 * Gets a still frame from a video player for a single pending listener held in a static volatile
 * field. takeSnapshot stores the listener and asks the player for a snapshot. bitmapFromBytes and
 * snapshotView each turn a result into a Bitmap, and deliverSnapshot takes the listener out and
 * posts it. A new request replaces an unanswered one.
 */
package com.tencent.rtmp.video;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.player.VideoPlayer;

public final class SnapshotHelper {
    private static volatile TXLivePlayer.ITXSnapshotListener snapshotListener;

    public static void takeSnapshot(TXLivePlayer.ITXSnapshotListener listener, VideoPlayer player) {
        snapshotListener = listener;
        // With no player, the listener gets a null bitmap right away.
        if (player == null) {
            if (snapshotListener != null) {
                deliverSnapshot(null);
            }
        } else {
            player.snapshot();
        }
    }

    private static void deliverSnapshot(Bitmap bitmap) {
        if (snapshotListener == null) {
            return;
        }
        TXLivePlayer.ITXSnapshotListener listener = snapshotListener;
        // The listener is cleared before posting, so a second result that arrives later finds no
        // listener and is dropped.
        snapshotListener = null;
        new Handler(Looper.getMainLooper()).post(new SnapshotDispatcher(listener, bitmap));
    }

    // Packs 4-byte BGRA pixels into ARGB ints.
    public static void bitmapFromBytes(byte[] data, int width, int height) {
        // A zero dimension answers the listener with null instead of a bitmap.
        if (width == 0 || height == 0) {
            deliverSnapshot(null);
            return;
        }
        int[] pixels = new int[(width * height)];
        for (int index = 0; index < pixels.length; index++) {
            // index << 2 is the byte offset: pixel 3 reads bytes 12 to 15, with byte 15 in the top
            // 8 bits and byte 12 in the low 8.
            int offset = index << 2;
            pixels[index] = (data[offset + 3] & 255) << 24;
            pixels[index] = ((data[offset + 2] & 255) << 16) | pixels[index];
            pixels[index] = ((data[offset + 1] & 255) << 8) | pixels[index];
            pixels[index] = pixels[index] | (data[offset] & 255);
        }
        deliverSnapshot(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    public static void snapshotView(TextureView textureView) {
        if (snapshotListener == null) {
            return;
        }
        Bitmap bitmap = null;
        if (textureView != null) {
            bitmap = textureView.getBitmap();
            if (bitmap != null) {
                // The view's transform matrix is applied, and the untransformed copy is then
                // recycled.
                Matrix transform = textureView.getTransform(null);
                Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);
                bitmap.recycle();
                bitmap = transformed;
            }
        }
        deliverSnapshot(bitmap);
    }
}
