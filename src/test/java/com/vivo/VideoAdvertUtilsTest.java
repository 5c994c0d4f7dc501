/*
 * Drives a script's reward video request through VideoActivity and the stub ad, and checks which
 * ad events reach the scripts. requested makes VideoAdvertUtils start the activity and returns its
 * intent. play registers a fresh event function first, builds the activity from that intent,
 * answers the ad dialog and returns the events.
 */
package com.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanroro.glzp.vivo.App;
import com.lanroro.glzp.vivo.ShellTestBase;
import com.lanroro.glzp.vivo.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoAdvertUtilsTest extends ShellTestBase {
    /** Plays the ad the scripts asked for; returns the ad events that reached the scripts. */
    private String play(Intent intent, int button) {
        int events = newFunc();
        VideoAdvertUtils.registerAdEventFunc(events);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        lua(events);
        // Zero skips the click, for the case where the ad fails and there is no dialog to answer.
        if (button != 0) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        }
        String got = lua(events).toString();
        assertTrue(video.isFinishing());
        return got;
    }

    private Intent requested(String positionId) {
        VideoAdvertUtils.playVideoActivityAd(positionId);
        Intent intent = shadowOf(glzp).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void watchedAdIsRewarded() {
        // Watch to the end makes the stub report completion, reward and close, which the scripts
        // see as end with result 1.
        assertEquals("[{\"name\":\"request\",\"result\":1}, {\"name\":\"end\",\"result\":1}]",
                play(requested("pos-1"), DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void adClosedEarlyIsNotRewarded() {
        Intent intent = requested("");
        // An empty id is swapped for a default position id before the activity starts, so the
        // intent carries that id instead.
        assertEquals("YOUR_VIDEO_POSITION_ID", intent.getStringExtra(App.EXTRA_MESSAGE));
        // Close only calls onAdClose in the stub, with no completion or reward, and the scripts
        // see that as play with result 2.
        assertEquals("[{\"name\":\"request\",\"result\":1}, {\"name\":\"play\",\"result\":2}]",
                play(intent, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void adWithoutPositionFails() {
        // With no position id in the intent, the only event is a failed request, and there is no
        // dialog to answer.
        assertEquals("[{\"name\":\"request\",\"result\":0}]",
                play(new Intent(glzp, VideoActivity.class), 0));
    }
}
