/*
 * Stores an int preference chosen on a seek bar whose progress is shifted so that progress 0
 * stands for the minimum. The constructor reads the bounds and end labels from XML attributes.
 * onSetInitialValue loads or persists the starting value, and onBindView fills the layout and
 * attaches this object as the seek bar listener. onProgressChanged turns each progress back into a
 * value, asks the change listener, then persists it. mCurrentValue is the state these methods
 * share, and mCurrentValueText exists only once onBindView has run.
 */
package com.velvifen.physicalpuzzle;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvifen.physicalpuzzlepremium.R;

/**
 * A preference that keeps an int between minValue and maxValue, set with a seek bar; the ends
 * show minValueName and maxValueName where given, else their numbers.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private final int mMinValue;
	private final int mMaxValue;
	private final String mMinValueName;
	private final String mMaxValueName;
	private int mCurrentValue;
	private TextView mCurrentValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_velvifen_physicalpuzzle_SeekBarPreference);
		mMinValue = a.getInt(R.styleable.com_velvifen_physicalpuzzle_SeekBarPreference_minValue, 0);
		mMaxValue = a.getInt(R.styleable.com_velvifen_physicalpuzzle_SeekBarPreference_maxValue, 100);
		mMinValueName = a.getString(R.styleable.com_velvifen_physicalpuzzle_SeekBarPreference_minValueName);
		mMaxValueName = a.getString(R.styleable.com_velvifen_physicalpuzzle_SeekBarPreference_maxValueName);
		a.recycle();
		// Until onSetInitialValue runs, the value sits at the minimum, which is also the fallback
		// getPersistedInt uses when nothing is stored.
		mCurrentValue = mMinValue;
		setLayoutResource(R.layout.seekbarpreference);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Falls back to the minimum when the default attribute holds no int.
		return a.getInt(index, mMinValue);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mCurrentValue = getPersistedInt(mCurrentValue);
		} else {
			mCurrentValue = (Integer) defaultValue;
			persistInt(mCurrentValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((TextView) view.findViewById(R.id.min_value)).setText(mMinValueName != null ? mMinValueName : String.valueOf(mMinValue));
		((TextView) view.findViewById(R.id.max_value)).setText(mMaxValueName != null ? mMaxValueName : String.valueOf(mMaxValue));
		mCurrentValueText = (TextView) view.findViewById(R.id.current_value);
		mCurrentValueText.setText(String.valueOf(mCurrentValue));
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		// The listener is detached while max and progress are set, so those calls don't come back
		// through onProgressChanged to call the change listener and persist again.
		seekBar.setOnSeekBarChangeListener(null);
		// The seek bar always counts from 0, so its range is shifted: with min 2 and max 7 it runs
		// 0..5, and a value of 4 shows as progress 2.
		seekBar.setMax(mMaxValue - mMinValue);
		seekBar.setProgress(mCurrentValue - mMinValue);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int value = progress + mMinValue;
		// A refused value puts the thumb back on the stored value, and that setProgress re-enters
		// this method with the old value.
		if (!callChangeListener(value)) {
			seekBar.setProgress(mCurrentValue - mMinValue);
			return;
		}
		mCurrentValue = value;
		persistInt(value);
		mCurrentValueText.setText(String.valueOf(value));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
