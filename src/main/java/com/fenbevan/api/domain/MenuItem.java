/*
 * Defines the seven ItemType menu categories, a static lookup from each type to a Cyrillic display
 * label, and a MenuItem that pairs a label with its type and whose toString returns the label.
 */
package com.fenbevan.api.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class MenuItem {

    /**
     * LinkedHashMap keeps insertion order, so iteration lists EditorsChoice before Featured,
     * unlike the enum's declaration order. The map is public and mutable and is filled once when
     * the class loads.
     */
    public static Map<ItemType, String> menuNames = new LinkedHashMap<>();
    static {
        menuNames.put(ItemType.EditorsChoice, "Выбор редакции");
        menuNames.put(ItemType.Featured, "Стоит посмотреть");
        menuNames.put(ItemType.Top100, "Лучшее 100");
        menuNames.put(ItemType.Top7, "Лучшее за 7 дней");
        menuNames.put(ItemType.NewArrivals, "Последние поступления");
        menuNames.put(ItemType.WatchedNow, "Сейчас смотрят");
        menuNames.put(ItemType.PersonalRecs, "Персональные рекомендации");
    }

    public enum ItemType {
        Featured,
        EditorsChoice,
        Top100,
        Top7,
        NewArrivals,
        WatchedNow,
        PersonalRecs
    }

    private String name;
    private ItemType type;

    public MenuItem(String name, ItemType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name;
    }
}
