/*
 * Base linear layout for live schedule rows that keeps the context and the user's current time
 * zone name, both set in init, for subclasses to use. Font coloring walks the direct TextView
 * children and picks one of four colors from two choices: whether this view has focus, and whether
 * the child is tagged "main". Subclasses tag their highlighted entry and call setFontColor after
 * rebuilding their children.
 */
package com.fenbevan.tv.video.live.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevan.tv.R;
import com.fenbevan.tv.video.live.schedule.ScheduleUtils;

public class LiveScheduleBaseView extends LinearLayout {

    String tz;
    Context context;

    public LiveScheduleBaseView(Context context) {
        super(context);
        init(context);
    }
    public LiveScheduleBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context){
        this.context  = context;
        this.tz = ScheduleUtils.getCurrentTimeZone(context);

    }

    /**
     * Children that are not TextViews keep their color, and any TextView without the "main" tag
     * gets the inactive color for the current focus state.
     */
    void setFontColor(boolean isFocused){
        int count = getChildCount();
        Resources resources = context.getResources();
        for (int i=0; i<count; i++) {
            View v = this.getChildAt(i);
            if(v instanceof TextView){
                if(isFocused){
                    if(v.getTag() == "main"){
                        ((TextView)v).setTextColor(resources.getColor(R.color.schedule_focus_active));
                    }
                    else {
                        ((TextView)v).setTextColor(resources.getColor(R.color.schedule_focus_inactive));
                    }
                }
                else {
                    if(v.getTag() == "main"){
                        ((TextView)v).setTextColor(resources.getColor(R.color.schedule_not_focus_active));
                    }
                    else {
                        ((TextView)v).setTextColor(resources.getColor(R.color.schedule_not_focus_inactive));
                    }
                }
            }
        }
    }
    /**
     * Public hook for the parent to call when focus moves onto or off this view, so the children
     * are recolored to match.
     */
    public void processOnChangeFocus(boolean isFocused){
        setFontColor(isFocused);
    }

}
