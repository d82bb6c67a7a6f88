/*
 * Feeds an ExpandableListView with one group row per entry of groups. Under group i it shows one
 * child row per string in planTexts[i], with the plan label beside the string at the same index in
 * priceTexts[i]. Children are counted from planTexts but prices are read by index, so
 * priceTexts[i] must be at least as long. setInflater must be called before the list draws any
 * row.
 */
package com.priririo.priririo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// Price list: a group per TLD, a child row per plan with its label and price. Element i of
// planTexts and priceTexts is group i's ArrayList<String>.
public class MyExpandableAdapter extends BaseExpandableListAdapter {
	private final ArrayList<String> groups;
	private final ArrayList<Object> planTexts;
	private final ArrayList<Object> priceTexts;
	private LayoutInflater inflater;

	public MyExpandableAdapter(ArrayList<String> groups, ArrayList<Object> planTexts, ArrayList<Object> priceTexts, Context context) {
		this.groups = groups;
		this.planTexts = planTexts;
		this.priceTexts = priceTexts;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/**
	 * The cast checks only that the element is an ArrayList; if its items are not strings, the
	 * failure comes later, where a string is read from it.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> texts(ArrayList<Object> lists, int groupPosition) {
		return (ArrayList<String>) lists.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return texts(planTexts, groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	/**
	 * A child's item is its price string, not its plan label.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return texts(priceTexts, groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids are positions, so children in different groups share ids; hasStableIds=true rests on the
	 * lists not being reordered while shown.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Inflates only when no recycled view is given; the text is reset on every call so reused
		// rows show the current group.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.expandable_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.group_name)).setText(groups.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Recycles views the same way as group rows; the label comes from planTexts at the same
		// positions, and the price is wrapped as currency, e.g. "299.00" shows as "$ 299.00 MXN".
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.expandable_child, parent, false);
		}
		((TextView) convertView.findViewById(R.id.plan_name)).setText(texts(planTexts, groupPosition).get(childPosition));
		((TextView) convertView.findViewById(R.id.plan_price)).setText("$ " + texts(priceTexts, groupPosition).get(childPosition) + " MXN");
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
