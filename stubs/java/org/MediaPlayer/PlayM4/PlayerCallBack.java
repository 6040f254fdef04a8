/*
 * Stand-in for the PlayM4 play library's callback types (the library is native and can't be had
 * here): the callbacks the player SDK registers with Player.
 */
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {

    public interface PlayerDisplayCB {
        void onDisplay(int port, byte[] data, int width, int height, int type, int reserved, int frameNum, int timeStamp);
    }

    public interface PlayerPreRecordCB {
        void onPreRecord(int port, byte[] data, int length);
    }

    public interface PlayerIVSDrawFunCB {
        void onIVSDrawFun(int port, int objectNum, int left, int top, int right, int bottom,
                          int leftT, int topT, int rightB, byte[] data);
    }

    public interface PlayerFileRefCB {
        void onFileRefDone(int port);
    }

    public interface PlayerPlayEndCB {
        void onPlayEnd(int port);
    }
}
