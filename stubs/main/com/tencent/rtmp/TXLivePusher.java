// Stand-in for the push SDK's pusher: only its custom-process listener type is used here.
package com.tencent.rtmp;

public class TXLivePusher {
    public interface VideoCustomProcessListener {
        int onTextureCustomProcess(int texture, int width, int height);

        void onTextureDestoryed();
    }
}
