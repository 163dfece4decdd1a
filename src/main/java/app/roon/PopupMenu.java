/*
 * Builds a focusable popup window from an inflated layout, fills its list container with one row
 * per item string, applies colors and wires each row to a MenuCallback. The constructor does all
 * the building and measures the view once, so showAtAnchor can place the popup by its stored width
 * and height. showAtAnchor turns the anchor's position into screen coordinates, picks an animation
 * by gravity, shows the popup and records it in the static current field. The callback decides
 * which rows are drawn dimmed, and the row and icon click listeners are handed the same callback.
 */
package app.roon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlalor.itroxs.R;

public class PopupMenu
{
	/**
	 * Root of the inflated menu layout; rows are added to its ll_menu container.
	 */
	public View view;
	public PopupWindow popup;
	/**
	 * Measured size of the filled view in pixels; showAtAnchor uses it to place the popup above or
	 * left of the anchor.
	 */
	public int width, height;
	public Context context;
	public MenuCallback callback;
	
	
	/**
	 * A color of 0 means keep the layout's own color or fall back to colorMenuText; null or empty
	 * items adds no rows and keeps only the rows the layout defines; a non-null icons array must
	 * have an entry for every item.
	 */
	public PopupMenu(Context context, int menu_resid, MenuCallback callback,
		int bkgnd_color, int text_color, String[] items, int icons[], String header)
	{
		this.context = context;
		this.callback = callback;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(menu_resid, null);
		
		// The final true makes the window focusable from the start, so it takes key and touch
		// input while shown.
		popup = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT, true);
		
		popup.setElevation(10);
		
		popup.setFocusable(true);
		// necessary for popup to dismiss by clicking on an empty area
		popup.setBackgroundDrawable(new ColorDrawable());
		popup.setOutsideTouchable(true);
				
		// fill popup with menu items
		TextView tv_menu_header = view.findViewById(R.id.tv_menu_header);
		LinearLayout ll_menu = view.findViewById(R.id.ll_menu);
		
		if(items != null && items.length > 0) {

			for(int i = 0; i < items.length; ++i) {

				View menu_item_view = inflater.inflate(icons == null ?
					R.layout.menu_item_no_icons : R.layout.menu_item, null);

				// A generated row's id is its index in items, so isItemEnabled below is asked
				// about 0, 1, 2 and so on; rows defined in the layout keep their resource ids.
				menu_item_view.setId(i);

				if(bkgnd_color != 0) menu_item_view.setBackgroundColor(bkgnd_color);

				// set item text
				TextView tv_menu_item = menu_item_view.findViewById(R.id.tv_menu_item);
				tv_menu_item.setText(items[i]);

				if(text_color != 0) tv_menu_item.setTextColor(text_color);

				// add icon if present
				if(icons != null)
					((ImageView) menu_item_view.findViewById(R.id.iv_menu_item)).setImageResource(icons[i]);

				ll_menu.addView(menu_item_view);
			}
		}

		// Measured after the rows are added, so width and height cover every row.
		view.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		width = view.getMeasuredWidth();
		height = view.getMeasuredHeight();

		// header
		if(tv_menu_header != null && header != null) tv_menu_header.setText(header);

		// colors
		if(bkgnd_color != 0) {
			ll_menu.setBackgroundColor(bkgnd_color);
			if(tv_menu_header != null) tv_menu_header.setBackgroundColor(bkgnd_color);
		}
		if(text_color != 0) {
			// The frame gets the text color's RGB at alpha 192 of 255, a partly transparent tint
			// around the menu.
			view.findViewById(R.id.menu_frame).setBackgroundColor(
				Color.argb(192, Color.red(text_color), Color.green(text_color), Color.blue(text_color)));
			if(tv_menu_header != null) tv_menu_header.setTextColor(text_color);
		}

		// other customizations
		
		int ll_childs_count = ll_menu.getChildCount();
		
		// Visits both the generated rows and any rows defined in the layout itself, so the tinting
		// and listeners below reach all of them.
		for(int i = 0; i < ll_childs_count; ++i) {
			
			View child_view = ll_menu.getChildAt(i);
			
			// Only LinearLayout rows have their children tinted: each ImageView gets a color
			// filter and each TextView a text color, either text_color or the colorMenuText
			// resource when it is 0.
			if(child_view instanceof LinearLayout) {
				
				LinearLayout ll_child = (LinearLayout) child_view;
				int ll_child_childs_count = ll_child.getChildCount();
				
				for(int k = 0; k < ll_child_childs_count; ++k) {
					
					View ll_child_child_view = ll_child.getChildAt(k);
					
					// set icon color
					if(ll_child_child_view instanceof ImageView) {
						
						ImageView iv_menu_item = (ImageView) ll_child_child_view;

						if(text_color != 0)
							iv_menu_item.setColorFilter(text_color);
						else {
							iv_menu_item.setColorFilter(context.getResources().getColor(R.color.colorMenuText));
						}

						// set onClickListener
						if(ll_child_childs_count > 2) {
							// An icon gets its own listener only in a row with more than two
							// children and only if it has a real id (not 0 and not View.NO_ID), so
							// simple icon-plus-text rows are handled by the row listener alone.
							if(ll_child_child_view.getId() != 0 && ll_child_child_view.getId() != View.NO_ID)
								ll_child_child_view.setOnClickListener(new MenuIconClickListener(this, callback));
						}
					}
					
					// set text color
					if(ll_child_child_view instanceof TextView) {
						
						TextView tv_menu_item = (TextView) ll_child_child_view;

						if(text_color != 0)
							tv_menu_item.setTextColor(text_color);
						else {
							tv_menu_item.setTextColor(context.getResources().getColor(R.color.colorMenuText));
						}						
					}
				}
				
			}
			
			// grey out inactive menu items
			if(!callback.isItemEnabled(child_view.getId(), child_view))
				child_view.setAlpha(0.4f);
			
			// Every row, dimmed or not, gets a listener holding this popup, the callback and the
			// row view.
			child_view.setOnClickListener(new MenuRowClickListener(this, callback, child_view));
		}
		
	}

	/**
	 * Show popup menu next to the anchor view
	 *
	 * @param anchor view the popup is positioned against
	 * @param gravity corner as a combination of Gravity.LEFT/RIGHT and Gravity.TOP/BOTTOM
	 * @param x_offset in dp added to the popup's horizontal position
	 */
	public void showAtAnchor(View anchor, int gravity, int x_offset)
	{
		Resources r = context.getResources();
		// 24 dp in pixels; it is used only in the fallback y position below, e.g. 48 px at density
		// 2.
		int px_24dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
		
		int anchor_x, anchor_y, anchor_width, anchor_height;
		
		int x = (int)anchor.getX();
		int y = (int)anchor.getY();
		anchor_height = anchor.getHeight();
		anchor_width = anchor.getWidth();
		// Fallback placement from parent-relative coordinates: the popup's right edge at the
		// anchor's left and its bottom 24 dp below the anchor's top.
		anchor_x = x - width;
		anchor_y = y - height + px_24dp;
		
		// try to find anchor's location on screen as
		// getX/getY will give location relative to parent view

		int pos[] = new int[] {0, 0};
		anchor.getLocationOnScreen(pos);
		// Screen coordinates replace the fallback only when both are positive; e.g. anchor at
		// (300, 500) with a 200x150 popup gives (100, 350), putting the popup's bottom-right
		// corner on the anchor's top-left.
		if(pos[0] > 0 && pos[1] > 0) {
			anchor_x = pos[0] - width;
			anchor_y = pos[1] - height;
		}

		// RIGHT|TOP moves the popup below the anchor, LEFT|TOP to the right of and below it,
		// LEFT|BOTTOM to its right; RIGHT|BOTTOM and any other value keep the above-left
		// placement.
		if(gravity == (Gravity.RIGHT|Gravity.TOP)) // top-right popup orientation
			anchor_y = pos[1] + anchor_height;
		else if(gravity == (Gravity.LEFT|Gravity.TOP)) { // top-left popup orientation
			anchor_x = pos[0] + anchor_width;
			anchor_y = pos[1] + anchor_height;
		}
		else if(gravity == (Gravity.LEFT|Gravity.BOTTOM)) // bottom-left popup orientation
			anchor_x = pos[0] + anchor_width;

		// x_offset arrives in dp and is converted to pixels, e.g. 7 dp at density 2 becomes 14 px.
		if(x_offset != 0)
			x_offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x_offset, r.getDisplayMetrics());

		if(gravity == (Gravity.RIGHT|Gravity.TOP))
			popup.setAnimationStyle(R.style.PopupAnimationTR);
		else if(gravity == (Gravity.RIGHT|Gravity.BOTTOM))
			popup.setAnimationStyle(R.style.PopupAnimationBR);
		else if(gravity == (Gravity.LEFT|Gravity.TOP))
			popup.setAnimationStyle(R.style.PopupAnimationTL);
		else if(gravity == (Gravity.LEFT|Gravity.BOTTOM))
			popup.setAnimationStyle(R.style.PopupAnimationBL);

		// With LEFT|TOP the coordinates are taken from the window's top-left corner; after
		// showing, the static current field is set to this popup.
		popup.showAtLocation(anchor, Gravity.LEFT|Gravity.TOP, anchor_x + x_offset, anchor_y);
		
		// remember the currently shown popup
		current = this;
	}
	
	/**
	 * isItemEnabled is asked once per row while the constructor runs; a false result only lowers
	 * that row's alpha to 0.4.
	 */
	public interface MenuCallback {
		boolean isItemEnabled(int id, View view);
		boolean onMenuItemClick(int id, View view);
		void onDismiss();
	}
	
	/**
	 * Last popup shown through showAtAnchor; nothing in this class resets it.
	 */
	public static PopupMenu current;

}
