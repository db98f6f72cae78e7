/*
 * Stand-in for the QuickAction library's ActionItem: one entry of a QuickAction popup, with a
 * title, an icon and the listener run when it is tapped.
 */
package lanvatix.products.quickaction.lib;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

public class ActionItem {

	private String title;
	private Drawable icon;
	private OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	public OnClickListener getListener() {
		return listener;
	}
}
