// Plays the device's hardware video encoder where Robolectric's MediaCodec has none: an encoder
// gives an input Surface, and a stopped encoder refuses to hand out output, as hardware does. What
// the hardware would encode from that surface is queued as the codec's input by whoever plays the
// device, and comes out unchanged, flags and time included.
package device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowEncoderDevice extends ShadowMediaCodec {
    private volatile boolean running;

    @Implementation
    protected Surface createInputSurface() {
        // Unlike MediaCodec, whose input surface feeds drawn frames to the encoder, this Surface
        // sits on a lone SurfaceTexture, so drawing reaches no codec.
        return new Surface(new SurfaceTexture(0));
    }

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        running = true;
    }

    @Implementation
    protected void native_stop() {
        running = false;
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!running) {
            throw new IllegalStateException("the encoder is not running");
        }
        return super.native_dequeueOutputBuffer(info, timeoutUs);
    }
}
