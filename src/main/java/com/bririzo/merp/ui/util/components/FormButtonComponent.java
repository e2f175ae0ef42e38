/*
 * Layout that shows a FormActionButton's caption and runs its handler when the whole layout is
 * tapped. It finds its child views in onFinishInflate, so setAction works only on an inflated
 * instance.
 */
package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.util.ValueHelper;

public class FormButtonComponent extends RelativeLayout implements
		ModifiersSupport {
	private TextView mTitleView;
	private FormActionButton mAction;
	private ViewGroup mElementsContainer;

	public FormButtonComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FormButtonComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FormButtonComponent(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Both views are looked up by id, so an inflated layout without them leaves the fields
		// null.
		mTitleView = (TextView) findViewById(R.id.button_title);
		mElementsContainer = (ViewGroup) findViewById(R.id.elements_container);

	}

	@Override
	public void setReadOnlyModifier(boolean value) {

	}

	@Override
	public void setVisibilityModifier(boolean value) {

	}

	@Override
	public void setRequiredModifier(boolean value) {

	}

	/**
	 * Needs onFinishInflate to have run, since mTitleView is used directly. An empty caption hides
	 * the title instead of showing a blank line.
	 */
	public void setAction(FormActionButton action) {
		mAction = action;
		String text = mAction.getTitle();
		mTitleView.setText(text);
		int titleVisibility = ValueHelper.isEmpty(text) ? GONE : VISIBLE;
		mTitleView.setVisibility(titleVisibility);

		// The click goes through the stored action each time, so the handler set by
		// initializeCallbacks at that moment is the one that runs.
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAction.execute();
			}
		});
	}

	public FormActionButton getAction() {
		return mAction;
	}

	public ViewGroup getElementsContainer() {
		return mElementsContainer;
	}

	@Override
	public View getView() {
		return this;
	}
}
