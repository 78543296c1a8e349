/*
 * Shows six nutrient tables (calcium, magnesium, potassium, fiber, sodium and cholesterol) behind
 * a row of buttons, one table at a time. onAttach takes the host activity as both listener types
 * before any view exists. onCreateView then wires the panel, search, record and back buttons to
 * those callbacks, and collects the six button containers into mList. Each container's click goes
 * to changeBtn, which moves the highlight, swaps the visible table and records the new choice in
 * mSelected and mTable. Calcium is the starting choice.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Section8Fragment extends Fragment
{
	/**
	 * An interface representing the listener of actions of right or left panel.
	 */
	private onPanelActionListener mListener;
	/**
	 * Page callbacks from the host, set in onAttach; search sends page 1, record sends page 2, and
	 * the back container calls backBtnClick.
	 */
	private onPageChangeListener mChange;

	/**
	 * Holds the six button containers so changeBtn can reset every background. It is created in
	 * onCreateView, with the view that fills it.
	 */
	private List<View> mList;

	/**
	 * Scrolled back to the top each time the visible table changes.
	 */
	private ScrollView mScroll;

	/**
	 * Label of the chosen button; changeBtn turns it white and turns the previous one back to
	 * light green.
	 */
	private TextView mSelected;
	/**
	 * Table now shown; changeBtn compares it with the clicked table to ignore a repeat click.
	 */
	private TableLayout mTable;

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();

		// Drops the references to views of the destroyed hierarchy. mList is created again with the
		// next view, in onCreateView.
		mList.clear();
		mList = null;
		mSelected = null;
		mTable = null;
		mScroll = null;

		System.gc();
	}

	/**
	 * Each resume passes 8 to the host's changeSelected; the cast throws ClassCastException if the
	 * host is not a MyCustomActivity.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		((MyCustomActivity) getActivity()).changeSelected(8);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Passing false leaves attaching the view to the fragment manager; the container only
		// supplies layout parameters.
		View rootView = inflater.inflate(R.layout.fragment_section8, container, false);
		mList = new ArrayList<View>();

		// Set the onclick listener of left panel button.
		((ImageView)rootView.findViewById(R.id.btn_panel_left)).setOnClickListener(
				new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// mListener is set in onAttach, which runs before onCreateView, so it is
						// set by the time any click arrives.
						mListener.onLeftPanelClicked();
					}});

		// Set the onclick listener of right panel button.
		((ImageView)rootView.findViewById(R.id.btn_panel_right)).setOnClickListener(
				new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						mListener.onRightPanelClicked();
					}});



		((ImageView)rootView.findViewById(R.id.btn_search)).setOnClickListener(
				new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						mChange.pageChange(1);
					}});
		
		((ImageView)rootView.findViewById(R.id.btn_record)).setOnClickListener(
				new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						mChange.pageChange(2);
					}});

		((RelativeLayout)rootView.findViewById(R.id.backBtn)).setOnClickListener(
				new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						mChange.backBtnClick();
					}});

		
		mScroll = (ScrollView) rootView.findViewById(R.id.scroll_view);
		
		// Each block finds a table, its label and its clickable container; changeBtn matches the
		// clicked view against mList by identity, so each container must be added to mList.
		final TableLayout Calcium = (TableLayout) rootView.findViewById(R.id.table_calcium);
		final TextView btnCalcium = (TextView) rootView.findViewById(R.id.btn_text1);
		final RelativeLayout div1 = (RelativeLayout) rootView.findViewById(R.id.calcium_btn);
		div1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				changeBtn(v, btnCalcium, Calcium);

			}});
		mList.add(div1);

		final TableLayout Magnesium = (TableLayout) rootView.findViewById(R.id.table_magnesium);
		final TextView btnMagnesium = (TextView) rootView.findViewById(R.id.btn_text2);
		final RelativeLayout div2 = (RelativeLayout) rootView.findViewById(R.id.magnesium_btn);
		div2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{

				changeBtn(v, btnMagnesium, Magnesium);

			}});
		mList.add(div2);

		final TableLayout Potassium = (TableLayout) rootView.findViewById(R.id.table_potassium);
		final TextView btnPotassium = (TextView) rootView.findViewById(R.id.btn_text3);
		final RelativeLayout div3 = (RelativeLayout) rootView.findViewById(R.id.potassium_btn);
		div3.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{


				changeBtn(v, btnPotassium, Potassium);

			}});
		mList.add(div3);

		final TableLayout Fiber = (TableLayout) rootView.findViewById(R.id.table_fiber);
		final TextView btnFiber = (TextView) rootView.findViewById(R.id.btn_text4);
		final RelativeLayout div4 = (RelativeLayout) rootView.findViewById(R.id.fiber_btn);
		div4.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{

				changeBtn(v, btnFiber, Fiber);

			}});
		mList.add(div4);

		final TableLayout Sodium = (TableLayout) rootView.findViewById(R.id.table_sodium);
		final TextView btnSodium = (TextView) rootView.findViewById(R.id.btn_text5);
		final RelativeLayout div5 = (RelativeLayout) rootView.findViewById(R.id.sodium_btn);
		div5.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				changeBtn(v, btnSodium, Sodium);

			}});
		mList.add(div5);

		final TableLayout Cholesterol = (TableLayout) rootView.findViewById(R.id.table_cholesterol);
		final TextView btnCholesterol = (TextView) rootView.findViewById(R.id.btn_text6);
		final RelativeLayout div6 = (RelativeLayout) rootView.findViewById(R.id.cholesterol_btn);
		div6.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{


				changeBtn(v, btnCholesterol, Cholesterol);

			}});
		mList.add(div6);

		// The start state is set directly, without changeBtn, so the highlighting and table
		// visibility stay as the layout defines them until another button is clicked.
		mSelected = btnCalcium;
		mTable = Calcium;

		return rootView;
	}

	/**
	 * Both checks throw before any view is created, so neither listener is null in the click
	 * handlers; the second check runs only when the first passes.
	 */
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		// Verify that the host activity implements the required callback interface. If not
		// it will raise a new ClassCastException.
		if(activity instanceof onPanelActionListener)
			mListener = (onPanelActionListener) activity;
		else
			throw new ClassCastException(activity.toString() + " must implement onActivityLister");

		if(activity instanceof onPageChangeListener)
			mChange = (onPageChangeListener) activity;
		else
			throw new ClassCastException(activity.toString() + " must implement onActivityLister");		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Example: calcium is shown and sodium is clicked. div5 gets the "on" background and the other
	 * five get the plain one. btnSodium turns white and btnCalcium light green. The Sodium table
	 * shows, Calcium is hidden, the view scrolls up, and Sodium becomes mTable.
	 */
	private void changeBtn(View view, TextView textView, TableLayout tab)
	{
		// Clicking the button already chosen returns here, so its background, colours and scroll
		// position stay as they are.
		if(mTable == tab) return;
		
		for(View v : mList)
		{
			if(view == v)
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_element_round_on));
			else
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_element_round));
		}

		textView.setTextColor(getResources().getColor(android.R.color.white));

		if(mSelected != null)
			mSelected.setTextColor(getResources().getColor(R.color.light_green));

		// The new table is shown before the old one is hidden; the order doesn't matter when tab
		// and mTable differ, which the first check guarantees.
		tab.setVisibility(View.VISIBLE);
		
		if(mTable != null)
			mTable.setVisibility(View.GONE);
		
		mScroll.fullScroll(ScrollView.FOCUS_UP);
		
		// Saved so the next click can hide this table and restore this label's colour.
		mSelected = textView;
		mTable = tab;
	}
}
