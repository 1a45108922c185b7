/*
 * Lists the child media of an item; each row shows a watch-status badge and the child's short
 * name. Badge drawables are found by resource name once per status and kept in resCache for later
 * rows.
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenbevan.api.domain.Media;
import com.fenbevan.tv.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaChildrenAdapter extends CustomAdapter<Media> {
    private Map<Media.WatchStatus, Integer> resCache = new HashMap<Media.WatchStatus, Integer>();

    public MediaChildrenAdapter(Context context, List<Media> mediaList) {
        super(context, R.layout.mediachildrenlist, mediaList);
    }
    
    @Override
    protected void populateView(View view, Media item) {
        view.findViewById(R.id.childWatchStatus).setBackgroundResource(getWatchResource(item.watchStatus));
        ((TextView)view.findViewById(R.id.mediaName)).setText(item.getShortName());
    }

    /**
     * STARTED and WATCHED map to drawables found by name through getIdentifier, and the id is
     * cached for each status. Any other status caches nothing and returns 0, which
     * setBackgroundResource treats as no background.
     */
    private int getWatchResource(Media.WatchStatus watchStatus) {
        Integer resId = resCache.get(watchStatus);
        if (resId == null) {
            final String resName;
            switch (watchStatus) {
                case STARTED:
                    resName = "drawable/nachinali_prosmotr_small";
                    break;
                case WATCHED:
                    resName = "drawable/smotreli_small";
                    break;
                default:
                    resName = "";
            }
            if (resName != "") {
                resId = getContext().getResources().getIdentifier(resName, null, getContext().getPackageName());
                resCache.put(watchStatus, resId);
            }
        }
        // Statuses with no drawable leave resId null, so 0 is returned instead of unboxing null.
        return resId != null ? resId : 0;
    }
}
