package com.dormerex.cyberlib.common;

/**
 * Lets a long operation ask whether it should stop. This CancelException is not the worker's
 * logic.CancelException: a user cancel must still return home without an error box.
 */
public interface ICancellable {
    void checkCancel() throws CancelException;

    class CancelException extends Exception {
    }
}
