// Stand-in of the controller SDK type MessageFuture, written from the program's calls.
package com.hp.of.lib.msg;

/** Outcome of a sent message; implemented by the host. */
public interface MessageFuture {
    /** Blocks until the switch answered or the send is settled. */
    void await() throws InterruptedException;
}
