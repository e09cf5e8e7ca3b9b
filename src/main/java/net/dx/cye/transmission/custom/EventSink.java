/*
 * Declares two callbacks, postEvent and postUpdate, each taking any number of arguments.
 */
package net.dx.cye.transmission.custom;

public interface EventSink {
    void postEvent(Object... args);
    void postUpdate(Object... args);
}
