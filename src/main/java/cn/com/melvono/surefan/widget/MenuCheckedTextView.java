/*
 * A CheckedTextView subclass that adds no behaviour; both shorter constructors pass null
 * attributes and a zero default style to the three-argument super constructor.
 */
package cn.com.melvono.surefan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class MenuCheckedTextView extends CheckedTextView {

    public MenuCheckedTextView(Context context) {
        this(context, null);
    }

    public MenuCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
