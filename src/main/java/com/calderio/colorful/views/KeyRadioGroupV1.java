/*
 * Keeps one checked CompoundButton among all descendants of a LinearLayout, including buttons
 * inside nested rows. Buttons are found when a child is added: attachButtons walks the added
 * view's subtree, gives buttons without an id a generated one and installs one shared listener.
 * When a button becomes checked, the listener unchecks the previous button by id, then stores and
 * reports the new id. The protectFromCheckedChange flag stops that programmatic uncheck from
 * re-entering the listener.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * A radio group whose buttons may sit in nested rows (LinearLayouts inside this layout): exactly
 * one CompoundButton among all descendants is checked, and a change of the checked button is
 * reported with its id.
 */
public class KeyRadioGroupV1 extends LinearLayout {
    /**
     * Id of the checked button, or NO_ID until a button has been checked; setCheckedStateForView
     * resolves it back to the view with findViewById.
     */
    private int checkedId = View.NO_ID;
    private boolean protectFromCheckedChange;
    private OnCheckedChangeListener onCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener childListener = (button, isChecked) -> {
        // Uncheck events are ignored, so clearing a button leaves checkedId unchanged.
        if (protectFromCheckedChange || !isChecked) {
            return;
        }
        // 选中新按钮时取消之前选中的按钮
        if (checkedId != View.NO_ID) {
            setCheckedStateForView(checkedId, false);
        }
        setCheckedId(button.getId());
    };

    public interface OnCheckedChangeListener {
        void onCheckedChanged(KeyRadioGroupV1 group, int checkedId);
    }

    public KeyRadioGroupV1(Context context) {
        super(context);
    }

    public KeyRadioGroupV1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // During inflation a row is added with its buttons already inside it.
        attachButtons(child);
        super.addView(child, index, params);
    }

    private void attachButtons(View view) {
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            // A generated id lets checkedId and findViewById name this button even when the layout
            // gave it none.
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            // A button that arrives already checked takes over checkedId and is reported, so with
            // several pre-checked buttons the last one walked wins.
            if (button.isChecked()) {
                if (checkedId != View.NO_ID) {
                    setCheckedStateForView(checkedId, false);
                }
                setCheckedId(button.getId());
            }
            button.setOnCheckedChangeListener(childListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachButtons(group.getChildAt(i));
            }
        }
    }

    private void setCheckedId(int id) {
        checkedId = id;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checkedId);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        // The lookup covers the whole subtree because the button may sit inside a row; a missing
        // view or a view that is not a button is left alone.
        View checkedView = findViewById(viewId);
        if (checkedView instanceof CompoundButton) {
            protectFromCheckedChange = true;
            ((CompoundButton) checkedView).setChecked(checked);
            protectFromCheckedChange = false;
        }
    }
}
