/*
 * Serves mSections in their given order. Each item's mIsNeedShowHeader flag decides its inline
 * header, so whoever builds the list must set it on the first country of each letter.
 * getPinnedHeaderState reads the flag on the next item to choose between showing and pushing up,
 * and PinnedHeaderListView acts on the constants. Scroll events first move the pinned header, then
 * go on to the outside listener.
 */
package com.mitara.handinhand.choosecountry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitara.handinhand.R;

import java.util.List;

/**
 * The sorted country list with a letter header on the first country of each letter. As the list's
 * scroll listener it moves the pinned header of PinnedHeaderListView and passes every scroll event
 * on to the listener set with setOnScrollListener.
 */
public class SectionListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    /**
     * Also returned for negative positions, which occur while only ListView header views are at
     * the top.
     */
    public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    /** The top country is the last of its letter: the next header pushes the pinned one up. */
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    private List<SectionListItem> mSections;
    private LayoutInflater mInflater;
    private AbsListView.OnScrollListener mOnScrollListener;

    public SectionListAdapter(List<SectionListItem> sections, LayoutInflater inflater) {
        super();
        mSections = sections;
        mInflater = inflater;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public int getCount() {
        return mSections == null ? 0 : mSections.size();
    }

    @Override
    public Object getItem(int position) {
        return mSections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SectionListItem section = mSections.get(position);
        // The inline header follows the item's own flag, unlike the search rows.
        return bindCountryView(mInflater, view, parent, section, section.mIsNeedShowHeader);
    }

    /**
     * Fills a country_list_item row, inflating one when there is none to reuse. The header shows
     * the country's letter when showHeader is set.
     */
    static View bindCountryView(LayoutInflater inflater, View view, ViewGroup parent,
            SectionListItem section, boolean showHeader) {
        if (view == null) {
            // Inflated without attaching. The parent is passed only for its layout params.
            view = inflater.inflate(R.layout.country_list_item, parent, false);
        }
        TextView header = (TextView) view.findViewById(R.id.country_header);
        // Visibility is set both ways because a reused row may come from one with the other state.
        header.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        header.setText(section.mHeaderLetter);
        ((TextView) view.findViewById(R.id.country_name)).setText(section.mCountryName);
        ((TextView) view.findViewById(R.id.country_code)).setText(section.mStateCode);
        return view;
    }

    /**
     * State of the pinned header while the country at position is the top one.
     */
    public int getPinnedHeaderState(int position) {
        // Example: with 5 countries, positions -1 and 5 both give GONE.
        if (position < 0 || position >= getCount()) {
            return PINNED_HEADER_GONE;
        }
        // Example: items 0 and 1 start with A and item 2 starts B with its flag set. Top at 1
        // gives PUSHED_UP and top at 0 gives VISIBLE. The last item is never PUSHED_UP.
        if (position + 1 < getCount() && mSections.get(position + 1).mIsNeedShowHeader) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    /**
     * Shows the letter of the country at position in the pinned header, the accounts_sections
     * TextView.
     */
    public void configurePinnedHeader(View header, int position) {
        ((TextView) header).setText(mSections.get(position).mHeaderLetter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only forwards the event, since the scroll state has no effect on the header.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            PinnedHeaderListView listView = (PinnedHeaderListView) view;
            // firstVisibleItem counts ListView header views, so subtracting them gives the adapter
            // position, the same one onLayout passes.
            listView.configureHeaderView(firstVisibleItem - listView.getHeaderViewsCount());
        }
        // Called after the header has moved, so the outside listener sees the list with its header
        // already placed.
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
