/*
 * Lets a list item be dragged as a floating image and dropped onto another child of the list.
 * bindList attaches the list and callback and must run before any drag, because each change of
 * dragging state is reported to that callback; registerWith makes a PageGridFragment forward its
 * item touch, move and up events here. onItemTouch records the source view, measures the list's
 * screen offset and adds an overlay ImageView through the WindowManager. onTouchMove then
 * repositions that overlay, and an up or cancel reaching onTouch removes it, hit-tests the list
 * children and reports the drop.
 */
package app.schedule.loader;

import util.ResourceUtil;

import app.res.StringRes;

import app.calendar.adapter.OnItemInteractionListener;
import app.schedule.PageGridFragment;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;

public class DragTouchListener implements View.OnTouchListener, PageGridFragment.TouchListener {
	private AbsListView listView = null;
	private OnItemInteractionListener dragCallback = null;
	private ImageView dragImage = null;
	private LayoutParams dragParams = null;
	private WindowManager windowManager = null;
	private View dragSource = null;
	/**
	 * Adapter position of the touched item; it selects the drag drawable and, minus one, is passed
	 * to onStampDropped.
	 */
	private int dragPosition = 0;
	/**
	 * Screen Y of the list's top; subtracting it turns a raw touch Y into a list-relative Y.
	 */
	private int startOffsetY = 0;
	private int itemHeight = 0;
	private PointF lastPoint = null;
	private boolean dragging = false;
	private Activity activity;

	public DragTouchListener(Activity act) {
		activity = act;
	}

	/**
	 * The overlay takes neither focus nor touches, so events keep reaching the list underneath;
	 * LEFT|TOP gravity makes x and y offsets from the top-left corner.
	 */
	private LayoutParams createLayoutParams() {
		LayoutParams params = new LayoutParams();
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCHABLE
				| LayoutParams.FLAG_KEEP_SCREEN_ON
				| LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		params.format = android.graphics.PixelFormat.TRANSLUCENT;
		params.windowAnimations = 0;
		params.x = 0;
		params.y = 0;
		return params;
	}

	private void measureScreenOffset() {
		int[] location = new int[2];
		this.listView.getLocationOnScreen(location);
		this.startOffsetY = location[1];
	}

	private WindowManager getWindowManager() {
		// Fetched lazily because onTouch nulls it after each drop, so the next drag looks it up
		// again.
		if (this.windowManager == null) {
			this.windowManager = ((WindowManager) this.activity
					.getSystemService("window"));
		}
		return this.windowManager;
	}

	/**
	 * Turns a list-relative point into overlay coordinates and returns false instead of throwing
	 * if the window manager rejects the update.
	 */
	private boolean moveDragView(PointF point) {
		if (this.dragParams == null) {
			this.dragParams = createLayoutParams();
		}
		if (this.dragSource != null) {
			this.dragParams.x = Math.round(point.x);
			this.dragParams.y = Math.round(point.y);
			// Center the image horizontally and place it above the touch point
			LayoutParams offsetParams = this.dragParams;
			// Example: raw Y 500 with startOffsetY 100 gives point.y 400; with item and source
			// height 80 the overlay top is 400 + 100 - 80 - 80 = 340, so the image floats above
			// the finger.
			offsetParams.y += this.startOffsetY - this.itemHeight;
			offsetParams.x -= this.dragSource.getWidth() / 2;
			offsetParams.y -= this.dragSource.getHeight();
		}
		try {
			getWindowManager().updateViewLayout(this.dragImage, this.dragParams);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onTouchUp(MotionEvent event) {
		onTouch(this.listView, event);
	}

	@Override
	public void onItemTouch(View view, MotionEvent event, int position) {
		this.dragSource = view;
		this.dragPosition = position;
		measureScreenOffset();
		this.itemHeight = view.getHeight();
		this.lastPoint = new PointF(event.getRawX(),
				event.getRawY() - this.startOffsetY);
		createDragImage();
	}

	@Override
	public void onTouchMove(View view, MotionEvent event) {
		// Moves arriving before onItemTouch or after a drop are ignored.
		if (!isDragging()) {
			return;
		}
		PointF point = new PointF(event.getRawX(),
				event.getRawY() - this.startOffsetY);
		moveDragView(point);
	}

	public boolean isDragging() {
		return this.dragging;
	}

	/**
	 * The drawable is looked up by resource name: the prefix string followed by dragPosition. The
	 * overlay is sized to the source item, and the method always returns false.
	 */
	public boolean createDragImage() {
		ImageView imageView = new ImageView(this.activity);
		int resId  = ResourceUtil.getDrawableId(this.activity, this.activity
				.getString(StringRes.DRAG_IMAGE_PREFIX)
				+ String.valueOf(this.dragPosition));
		imageView.setImageResource(resId);
		LayoutParams params = createLayoutParams();
		params.height = this.dragSource.getHeight();
		params.width = this.dragSource.getWidth();
		// Runs before addView, so the callback hears that dragging has started before the overlay
		// is shown.
		setDragging(true);
		getWindowManager().addView(imageView, params);
		this.dragImage = imageView;
		this.dragParams = params;
		// Places the overlay at the initial touch at once instead of leaving it at the top-left
		// until the first move.
		if (this.lastPoint != null) {
			moveDragView(new PointF(this.lastPoint.x, this.lastPoint.y));
		}
		return false;
	}

	public void setDragging(boolean dragging) {
		this.dragging = dragging;
		// Throws if bindList has not set the callback yet.
		this.dragCallback.onDragStateChanged(dragging);
	}

	public void registerWith(PageGridFragment fragment) {
		fragment.setTouchListener(this);
	}

	public void bindList(AbsListView listView, OnItemInteractionListener callback) {
		this.listView = listView;
		this.dragCallback = callback;
		listView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
		// Every move is consumed, even when no drag is running, so the list never sees move
		// events; actions other than up and cancel pass through.
		case MotionEvent.ACTION_MOVE:
			return true;
		default:
			return false;
		}
		if (!isDragging()) {
			return false;
		}
		try {
			getWindowManager().removeView(this.dragImage);
		} catch (Exception e) {
		}
		// Starts as a detached View so that, with no children to scan, the visibility call below
		// still has a non-null target.
		View child = new View(this.activity);
		// The drop point uses the same list-relative shift by item height as the overlay, e.g. raw
		// Y 500, offset 100, item height 80 gives y 320.
		int x = Math.round(event.getRawX());
		int y = Math.round(event.getRawY() - this.startOffsetY
				- this.itemHeight);
		setDragging(false);
		// Notify the callback about the child the item was dropped on
		for (int index = 0; index < this.listView.getChildCount(); index++) {
			child = this.listView.getChildAt(index);
			if (child == null) {
				continue;
			} else if (child != this.dragSource) {
				Rect rect = new Rect();
				child.getHitRect(rect);
				if (rect.contains(x, y)) {
					this.dragCallback.onStampDropped(child,
							this.dragPosition - 1);
					break;
				}
			}
		}

		// child is the hit target or, if nothing was hit, the last child scanned.
		this.dragSource.setVisibility(View.VISIBLE);
		if (child != null) {
			child.setVisibility(View.VISIBLE);
		}
		// Clearing these ends the drag's state, so the next onItemTouch builds fresh overlay
		// params and fetches the window manager again.
		this.windowManager = null;
		this.dragImage = null;
		this.dragParams = null;
		return true;
	}
}
