/*
 * Adapter for an expandable list with one group titled strTitle, whose children are contacts made
 * from the parallel names and numbers lists. Selection is kept in isSelected, keyed by child
 * index. The constructor seeds every index as false and then marks the given start indexes true.
 * getChildView draws each checkbox from that map, and getSelectedItems and getSelContactIndex read
 * it back. Both readers walk indexes 0 to isSelected.size()-1, so the keys must stay contiguous
 * from 0.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tencent.mm.sdk.ConstantsUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyExpandableAdapter extends BaseExpandableListAdapter {
	private List<String> names = null;
	private List<String> numbers = null;
	private String[] groups = null;
	/**
	 * Public so callers can flip a child's flag directly. Every index that is read must have an
	 * entry, or unboxing the null fails.
	 */
	public Map<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private Context context = null;
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		List<String> contact = new ArrayList<String>();
		contact.add(names.get(childPosition).toString());
		contact.add(numbers.get(childPosition).toString());
		return contact;
	}
	
	/**
	 * Returns two parallel lists, names first and numbers second, built in index order from the
	 * children marked true.
	 */
	public List<List<String>> getSelectedItems() {
		List<List<String>> selectedItems = new ArrayList<List<String>>();
		List<String> names = new ArrayList<String>();
		List<String> numbers = new ArrayList<String>();
		for(int i=0; i<isSelected.size(); i++) {
			if(isSelected.get(i)) {
				List<String> contact = (List<String>) getChild(0, i);
				if(contact.size() >= 2) {
					names.add(contact.get(0).toString());
					numbers.add(contact.get(1).toString());
				}
			}
		}
		selectedItems.add(names);
		selectedItems.add(numbers);
		return selectedItems;
	}
	
	/**
	 * Collects the indexes marked true in ascending order. This is the same shape the constructor
	 * accepts as lstSelContactIndex.
	 */
	public List<Integer> getSelContactIndex() {
		List<Integer> lstSelContactIndex = new ArrayList<Integer>();
		for(int i=0; i<isSelected.size(); i++) {
			if(isSelected.get(i)) {
				lstSelContactIndex.add(i);
			}
		}
		return lstSelContactIndex;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_contact, null);
		}
		TextView txt_name = (TextView)convertView.findViewById(R.id.text_name);
		TextView txt_number = (TextView)convertView.findViewById(R.id.text_detail);
		CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.cb_contact);
		txt_name.setText(names.get(childPosition));
		txt_number.setText(numbers.get(childPosition));
		// The checkbox only shows isSelected. Changing the flag has to go through the public map.
		checkbox.setChecked(isSelected.get(childPosition));

		return convertView;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return names.size();
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}
	
	@Override
	public int getGroupCount() {
		return groups.length;
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.widget_expandable_header, null);
		}
		TextView textView = (TextView)convertView.findViewById(R.id.text_group_item);
		textView.setText(getGroup(groupPosition).toString());
		return convertView;
	}
	
	/**
	 * A start index outside 0 to names.size()-1 adds a new key, which grows isSelected.size() for
	 * the loops that read it.
	 */
	public MyExpandableAdapter(Context context, List<ConstantsUI.Contact> lstContacts, List<Integer> lstSelContactIndex, String strTitle) {
		super();
		this.context = context;
		if(this.names == null || this.numbers == null) {
			this.names = new ArrayList<String>();
			this.numbers = new ArrayList<String>();
		}
		else {
			this.names = this.names;
			this.numbers = this.numbers;
		}
		groups = new String[]{strTitle};
		for(int i=0; i<names.size(); i++) {
			isSelected.put(i, false);
		}
		for(Integer iStartsel : lstSelContactIndex) {
			isSelected.put(iStartsel, true);
		}
	}

	@Override
	public boolean hasStableIds() {
		// IDs are plain positions, so they are reported as unstable.
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
