/*
 * Keeps one CheckedTextView in a group checked at a time, like a radio group. The caller registers
 * views and calls setCheckedView on selection; the group does not listen for clicks itself.
 */
package cn.com.melvono.surefan.utility;

import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 该类可以实现CheckedTextView的分组,使一组CheckedTextView中只要一个是Checked的
 * 即一个被选中的时候是互斥的
 * 
 *
 */
public class CheckedTextViewGroup {
	
	List<CheckedTextView> group = new ArrayList<CheckedTextView>();
	CheckedTextView checkedView = null;
	
	public void addChildView(CheckedTextView view) {
		if (view != null) {
			group.add(view);
		}
	}
	
	/**
	 * Records the view, unchecks every member, adds the view if it is new, then checks it. A null
	 * view leaves all members unchecked and getCheckedView returning null.
	 */
	public void setCheckedView(CheckedTextView view) {
		this.checkedView = view;
		clearCheckState();
		if (view != null) {
			if (!group.contains(view)) {
				addChildView(view);
			}
			view.setChecked(true);
		}
	}
	
	public void clearCheckState() {
		for (CheckedTextView ctv : group) {
			ctv.setChecked(false);
		}
	}
	public CheckedTextView getCheckedView() {
		return checkedView;
	}
}
