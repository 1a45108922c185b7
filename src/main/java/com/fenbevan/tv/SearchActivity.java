/*
 * An on-screen keyboard, with a letters panel and a numbers panel, used to type a search query
 * with a remote. onCreate finds every button in the view tree and registers the activity as its
 * click listener, and onClick then edits the text, switches panels, swaps letter case or finishes.
 * On OK a non-empty query is returned to the caller as the "searchQuery" extra with RESULT_OK.
 */
package com.fenbevan.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

import roboguice.activity.RoboActivity;

public class SearchActivity extends RoboActivity implements View.OnClickListener {

    
    private TextView textView;
    private View letters;
    private View numbers;
    /**
     * Every button found by setupButtons; the shift key swaps the case of their labels.
     */
    private List<View> mButtons = new ArrayList<View>(); 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rukeyboard);
        textView = (TextView)findViewById(R.id.search);
        letters = findViewById(R.id.rukbd);
        numbers = findViewById(R.id.numkbd);
        
        setupButtons((ViewGroup)findViewById(android.R.id.content));
    }

    private void setupButtons(ViewGroup container) {
        // Walks the children one by one and calls itself for each nested ViewGroup, so buttons at
        // any depth below the content root are registered.
        for (int i=0; i<=container.getChildCount(); i++) {
            View item = container.getChildAt(i);
            if (item instanceof Button || item instanceof ImageButton) {
                item.setOnClickListener(this);
                mButtons.add(item);
            } else if (item instanceof ViewGroup) {
                setupButtons((ViewGroup)item);
            }
        }
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backspace1:
        case R.id.backspace: {
            CharSequence text = textView.getText();
            // Backspace on empty text does nothing; otherwise only the last character is removed.
            if (text.length() == 0)
                return;
            textView.setText(text.subSequence(0, text.length()-1));
            break;
        }
        case R.id.ok: 
            String searchQuery = textView.getText().toString();
            // An empty query sets no result, so the caller gets the default cancelled result when
            // the activity finishes.
            if (!searchQuery.equals("")) {
                Intent intent = new Intent();
                intent.putExtra("searchQuery", searchQuery);
                setResult(Activity.RESULT_OK, intent);
            }
            // falls through to close the keyboard
        case R.id.cancel:
            finish();
            break;
            
        case R.id.ntogglebtn:
        case R.id.togglebtn: {
            // Shows whichever panel is hidden and moves focus to its toggle key, so the remote
            // does not lose focus on a view that has just been hidden.
            if (letters.getVisibility() == View.VISIBLE) {
                letters.setVisibility(View.GONE);
                numbers.setVisibility(View.VISIBLE);
                numbers.findViewById(R.id.ntogglebtn).requestFocus();
            } else {
                letters.setVisibility(View.VISIBLE);
                numbers.setVisibility(View.GONE);
                letters.findViewById(R.id.togglebtn).requestFocus();
            }
            break;
        }
            
        case R.id.shift: {
            for (View mButton : mButtons) {
                // Control keys keep their labels; every other registered button has its text
                // case-swapped, so "а" becomes "А" and a second shift turns it back.
                if (mButton.getId() == R.id.shift || 
                    mButton.getId() == R.id.togglebtn ||
                    mButton.getId() == R.id.ok ||
                    mButton.getId() == R.id.cancel)
                    continue;
                Button button = (Button)mButton;
                String text = button.getText().toString();
                text = WordUtils.swapCase(text); 
                button.setText(text);
            }
            break;
        }
            
        default: {
            // Any other key is a character key, and its label is appended to the query.
            Button b = (Button)v;
            textView.append(b.getText());
        }
        }
    }
}
