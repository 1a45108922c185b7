/*
 * Image button for the live player controls that grows to an active size while it has focus and
 * shrinks to an inactive size when it loses it. Both sizes are read once from dimension resources.
 * Focus changes and clicks both go to one LiveControlButtonClickListener, which is called without
 * a check, so setClickListener must run before the button can gain focus or be clicked.
 */
package com.fenbevan.tv.video.live.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.fenbevan.tv.R;

public class LiveControlImageButton extends ImageButton {

    private int sizeActive;
    private int sizeInactive;
    private LiveControlButtonClickListener listener;

    /**
     * Callbacks for the owner: focus passes the button itself so the owner can track the current
     * control, while click passes only the tag text.
     */
    public interface LiveControlButtonClickListener {
        void onLiveControlButtonFocus(LiveControlImageButton btn);

        void onLiveControlButtonClick(String tag);
    }

    public LiveControlImageButton(Context context) {
        super(context);
        init(context);
    }


    public LiveControlImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public LiveControlImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setClickListener(LiveControlButtonClickListener listener){
        this.listener = listener;
    }



    private void init(Context context) {
        sizeActive = context.getResources().getDimensionPixelSize(R.dimen.live_button_active_size);
        sizeInactive = context.getResources().getDimensionPixelSize(R.dimen.live_button_inactive_size);
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ViewGroup.LayoutParams params = getLayoutParams();
                if(hasFocus){
                    params.width = sizeActive;
                    params.height = sizeActive;
                }
                else {
                    params.width = sizeInactive;
                    params.height = sizeInactive;
                }
                // Reassigning the same params object requests a new layout, so the size change
                // shows on screen.
                setLayoutParams(params);
                listener.onLiveControlButtonFocus((LiveControlImageButton) view);
            }
        });


        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every button needs a tag, because its string form is what tells the listener
                // which action was chosen.
                listener.onLiveControlButtonClick(getTag().toString());

            }
        });

    }



}
