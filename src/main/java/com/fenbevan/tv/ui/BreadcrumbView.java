/*
 * Shows a navigation path as one line of text, built from a stack of labels that starts with a
 * single root label. push and pop change the stack and then rebuild the text, so the shown string
 * follows the stack after each call.
 */
package com.fenbevan.tv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Stack;

import roboguice.util.Ln;

public class BreadcrumbView extends TextView {
    private static String DELIMITER = " > ";
    private Stack<String> path;

    public BreadcrumbView(Context context) {
        super(context);

        path = new Stack<>();
        path.push("Все");
        updateText();
    }

    public BreadcrumbView(Context context, AttributeSet attrs) {
        super(context, attrs);

        path = new Stack<>();
        path.add("Все");
        updateText();
    }

    public void push(String item) {
        path.push(item);
        Ln.i("Pushed %s", path);
        updateText();
    }

    public String pop() {
        Ln.i("Popped %s", path);
        // Popping the root label leaves an empty stack and blank text. Popping again throws
        // EmptyStackException.
        String popped = path.pop();
        updateText();
        return popped;
    }


    protected void updateText() {
        StringBuilder sb = new StringBuilder();
        // Stack iterates from bottom to top, so the root comes first: ["Все", "Films"] becomes
        // "Все > Films".
        Iterator<String> i = path.iterator();
        while (i.hasNext()) {
            sb.append(i.next());
            if (i.hasNext())
                sb.append(DELIMITER);
        }
        setText(sb.toString());
    }
}
