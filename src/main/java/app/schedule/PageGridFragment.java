/*
 * Hosts a grid of DayNumberAdapter cells and reports raw touches to a TouchListener. A down event
 * is mapped to the cell under each pointer and passed on with that cell's Integer tag, while move,
 * up and cancel events go straight through. A listener must be set with setTouchListener before
 * the first touch arrives, and it is cleared when the view is destroyed.
 */
package app.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.calendar.adapter.DayNumberAdapter;
import app.res.IdRes;
import app.res.LayoutRes;

public class PageGridFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnTouchListener {

    public static PageGridFragment newInstance(int idx, int height) {
        PageGridFragment fragmentInstance = new PageGridFragment();

        Bundle args = new Bundle();
        args.putInt("page", idx);
        args.putInt("item_height", height);
        fragmentInstance.setArguments(args);
        return fragmentInstance;
    }

    private TouchListener touchListener = null;

    private GridView itemGrid = null;

    /**
     * pointToPosition gives an adapter position; subtracting the first visible position turns it
     * into an index among the grid's child views.
     */
    private void dispatchTouchToItem(int x, int y, MotionEvent event) {
        int position = itemGrid.pointToPosition(x, y);

        View itemView = itemGrid.getChildAt(position - itemGrid.getFirstVisiblePosition());
        // Touches outside any cell have no item view
        if (itemView == null) {
            return;
        }
        // The cell's tag must be an Integer; it is passed to the listener as the position
        // argument.
        touchListener.onItemTouch(itemView, event,
                                         (Integer) itemView.getTag());
    }

    public void setTouchListener(TouchListener l) {
        touchListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        View rootView =
                inflater.inflate(LayoutRes.fragment_page_grid, container, false);

        itemGrid = (GridView) rootView.findViewById(IdRes.page_grid);

        Bundle args = getArguments();
        int page = args.getInt("page");
        int height = args.getInt("item_height");

        DayNumberAdapter adapter =
                new DayNumberAdapter(getActivity(), page, height);

        itemGrid.setAdapter(adapter);
        itemGrid.setOnItemClickListener(this);
        itemGrid.setOnTouchListener(this);
        // The grid is never shorter than one cell height.
        itemGrid.setMinimumHeight(height);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // getAction keeps the pointer index bits, so the pointer-down event for a second finger
        // falls to default and is ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    dispatchTouchToItem((int) event.getX(i),
                                               (int) event.getY(i), event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchListener.onTouchMove(v, event);
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel and up both end the gesture through onTouchUp; the event still reaches
            // the grid.
            case MotionEvent.ACTION_UP:
                touchListener.onTouchUp(event);
                break;
            default:
                break;
        }

        // Every action returns false, so the grid keeps its own handling, including item clicks.
        return false;
    }

    @Override
    public void onDestroyView() {
        touchListener = null;
        itemGrid = null;
        super.onDestroyView();
    }

    /**
     * Receives the grid's touches; position holds the touched cell's tag, not its adapter
     * position.
     */
    public interface TouchListener {
        void onItemTouch(View v, MotionEvent event, int position);

        void onTouchMove(View v, MotionEvent event);

        void onTouchUp(MotionEvent event);
    }
}
