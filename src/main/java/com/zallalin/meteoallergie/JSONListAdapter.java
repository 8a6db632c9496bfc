/*
 * An ArrayAdapter of JSONObject items for list views. Subclasses supply refreshRow, which fills
 * one row from its JSON item, while the adapter does the inflating. Both constructors keep the
 * inflater and the row layout id that getView uses.
 */
package com.zallalin.meteoallergie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import org.json.JSONObject;

public abstract class JSONListAdapter extends ArrayAdapter<JSONObject>
{
    private LayoutInflater inflater;
    private int resourceId;

    public JSONListAdapter(Context ctx, int resourceId)
    {
        super(ctx, resourceId);
        inflater = LayoutInflater.from(ctx);
        this.resourceId = resourceId;
    }

    public JSONListAdapter(Context ctx, int resourceId, List<JSONObject> objects)
    {
        super(ctx, resourceId, objects);
        inflater = LayoutInflater.from(ctx);
        this.resourceId = resourceId;
    }

    /**
     * Each call inflates a new row from resourceId with no parent and lets refreshRow fill it from
     * the item at position. Being final, getView leaves refreshRow as the only way for subclasses
     * to shape rows.
     */
    @Override
    public final View getView(int position, View rowView, ViewGroup parent)
    {
        View view = inflater.inflate(resourceId, null);
        JSONObject data = getItem(position);
        refreshRow(view, data, position);
        return view;
    }

    public abstract void refreshRow(View row, JSONObject data, int position);
}
