// Stand-in of the controller SDK type QueueEvent, written from the program's calls.
package com.hp.of.ctl;

public interface QueueEvent {
}
