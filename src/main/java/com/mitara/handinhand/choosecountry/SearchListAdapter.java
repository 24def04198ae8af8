/*
 * Serves search results from the list handed in, kept by reference. Each row is drawn by
 * SectionListAdapter.bindCountryView with the header flag false, so the rows share the main list's
 * layout but never show a letter, whatever an item's own header flag says.
 */
package com.mitara.handinhand.choosecountry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The countries a search found, in list order, as plain rows without letter headers. The rows
 * come from the given inflater, so the context is not kept.
 */
public class SearchListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<SectionListItem> mResult;

    public SearchListAdapter(Context context, LayoutInflater inflater, List<SectionListItem> result) {
        super();
        mInflater = inflater;
        mResult = result;
    }

    @Override
    public int getCount() {
        // A null result gives zero rows, so the list never asks getItem or getView for one.
        return mResult == null ? 0 : mResult.size();
    }

    @Override
    public Object getItem(int position) {
        return mResult.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so they name different countries once a new result list is set.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return SectionListAdapter.bindCountryView(mInflater, view, parent, mResult.get(position), false);
    }
}
