/*
 * Stand-in for the QuickAction library's popup: a PopupWindow anchored below a view that lists its
 * ActionItems with icon and title and runs an item's listener when it is tapped. Its views are
 * built in code; the layout and animation styles are not applied.
 */
package lanvatix.products.quickaction.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

	private final View anchor;
	private final PopupWindow window;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();

	public QuickAction(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		actionItems.add(action);
	}

	public void setLayoutStyle(int style) {
	}

	public void setAnimStyle(int style) {
	}

	public void show() {
		Context context = anchor.getContext();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		for (final ActionItem item : actionItems) {
			TextView view = new TextView(context);
			view.setText(item.getTitle());
			view.setTextColor(Color.BLACK);
			view.setPadding(10, 10, 10, 10);
			view.setCompoundDrawablePadding(10);
			view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			view.setOnClickListener(item.getListener());
			list.addView(view);
		}
		window.setContentView(list);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
