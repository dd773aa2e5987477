// Stand-in of the controller SDK type FlowClass, written from the program's calls.
package com.hp.of.ctl.prio;

/** A registered flow class; its priority follows the registry as other classes come and go. */
public interface FlowClass {
    String id();
    /** High 16 bits only; the low 48 bits are zero. */
    long baseCookie();
    int actualPriority();
    /** Same value as actualPriority(). */
    int priority();

    enum ActionClass {
        FORWARD, DROP, COPY, GOTO
    }
}
