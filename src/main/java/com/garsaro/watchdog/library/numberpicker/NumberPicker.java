/*
 * Keeps an integer clamped to 0–100 and shows it in the text field. Each button press and each
 * loss of focus first reads back whatever was typed, then stores it through the single clamping
 * setter.
 */
package com.garsaro.watchdog.library.numberpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garsaro.watchdog.library.R;

/**
 * A percentage picker: an input field between increment and decrement buttons.
 * 
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {
  private static final int MIN = 0;
  private static final int MAX = 100;

  private final EditText mText;
  /**
   * Only setCurrent writes this, so it always stays within MIN..MAX.
   */
  private int mCurrent;

  public NumberPicker(Context context) {
    super(context);
    setOrientation(VERTICAL);
    LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
    findViewById(R.id.increment).setOnClickListener(this);
    findViewById(R.id.decrement).setOnClickListener(this);
    mText = (EditText) findViewById(R.id.timepicker_input);
    setCurrent(MIN);
  }

  public void onClick(View v) {
    takeInput();
    // The typed text is taken in first, so typing 42 then pressing increment gives 43; at 100,
    // increment stays 100.
    setCurrent(v.getId() == R.id.increment ? mCurrent + 1 : mCurrent - 1);
  }

  public void setCurrent(int current) {
    // For example, 150 becomes 100 and -3 becomes 0.
    mCurrent = Math.max(MIN, Math.min(MAX, current));
    mText.setText(String.valueOf(mCurrent));
  }

  public int getCurrent() {
    return mCurrent;
  }

  /** Takes in a value typed into the field. */
  @Override
  public void clearFocus() {
    super.clearFocus();
    takeInput();
  }

  private void takeInput() {
    try {
      setCurrent(Integer.parseInt(mText.getText().toString()));
    } catch (NumberFormatException e) {
      // Text that cannot be parsed, such as an empty field, is replaced by the last stored value.
      setCurrent(mCurrent);
    }
  }
}
