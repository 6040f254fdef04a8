package com.hikvision.hatomplayer.player;

/**
 * 播放库错误码
 */
final class PlayerErrors {

    private PlayerErrors() {
    }

    /**
     * A failed call always gives a non-zero code, so 0 (no error recorded) becomes -1.
     */
    static int toPlayerError(int libraryError) {
        return libraryError == 0 ? -1 : libraryError;
    }

    static String describe(int libraryError) {
        // For messages only. The number is the library's raw code, not the mapped one.
        return "PlayM4 error " + libraryError;
    }
}
