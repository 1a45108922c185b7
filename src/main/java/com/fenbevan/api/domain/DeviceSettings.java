/*
 * Pairs a list of Timezone entries with a Watcher; both are set once in the constructor and
 * exposed only through getters.
 */
package com.fenbevan.api.domain;

import java.util.List;

public class DeviceSettings {

    List<Timezone> timezones;
    Watcher watcher;

    public DeviceSettings(List<Timezone> timezones, Watcher watcher) {
        this.timezones = timezones;
        this.watcher = watcher;
    }

    public List<Timezone> getTimezones() {
        return timezones;
    }

    public Watcher getWatcher() {
        return watcher;
    }
}
