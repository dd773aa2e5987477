// Stand-in of the controller SDK type ErrorEvent, written from the program's calls.
package com.hp.of.ctl;

public interface ErrorEvent {
}
