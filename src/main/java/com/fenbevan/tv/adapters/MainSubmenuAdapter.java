/*
 * Offers a fixed main submenu of seven catalogue sections, each a MenuItem pairing a label with
 * its ItemType; rows show each item's toString() in the plain menu layout.
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fenbevan.api.domain.MenuItem;
import com.fenbevan.tv.R;

public class MainSubmenuAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Shared by every instance; the array's order is the on-screen order.
     */
    private static MenuItem[] VALUES = new MenuItem[] {
        new MenuItem("Выбор редакции", MenuItem.ItemType.EditorsChoice),
        new MenuItem("Стоит посмотреть", MenuItem.ItemType.Featured),
        new MenuItem("Лучшая 100", MenuItem.ItemType.Top100),
        new MenuItem("Лучшее за 7 дней", MenuItem.ItemType.Top7),
        new MenuItem("Последние поступления", MenuItem.ItemType.NewArrivals),
        new MenuItem("Сейчас смотрят", MenuItem.ItemType.WatchedNow),
        new MenuItem("Персональные рекомендации", MenuItem.ItemType.PersonalRecs)
    };

    public MainSubmenuAdapter(Context context) {
        super(context, R.layout.menu_list_item, R.id.list_item, VALUES);
    }
}
