/*
 * Callback invoked once schedule data has been received.
 */
package com.fenbevan.tv.video.live.schedule;

public interface ScheduleConsumer {
    void onDataReceived();
}
