/*
 * Backs the drawer's fireplace list with an array of SavedDevice, which callers replace, rename or
 * shorten, plus one selected index. Row views are reused, and only the row at the selected index
 * is bold and tinted. The selection is a position, so removeDevice shifts it to keep pointing at
 * the same fireplace. No change here calls notifyDataSetChanged, so the caller must refresh the
 * list itself.
 */
package com.brilera.fireplace.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilera.fireplace.R;
import com.brilera.fireplace.model.SavedDevice;

/**
 * The saved fireplaces in the drawer, one row each under its display name; the selected one, the
 * fireplace to connect to, is marked.
 */
public class FireplaceAdapter extends BaseAdapter
{
    private final Context context;
    /**
     * Never null, since setDevices turns null into an empty array; getCount then returns 0 instead
     * of failing.
     */
    private SavedDevice[] devices = new SavedDevice[0];
    private int selectedPosition = -1;

    public FireplaceAdapter(Context context)
    {
        this.context = context;
    }

    public void setDevices(SavedDevice[] devices)
    {
        this.devices = devices != null ? devices : new SavedDevice[0];
    }

    public SavedDevice[] getDevices()
    {
        return devices;
    }

    /**
     * -1 selects none.
     */
    public void selectPosition(int position)
    {
        selectedPosition = position;
    }

    public SavedDevice getSelectedDevice()
    {
        // An out-of-range index gives null, e.g. a selection of 2 after the array has shrunk to
        // two items.
        return selectedPosition >= 0 && selectedPosition < devices.length ? devices[selectedPosition] : null;
    }

    public void renameDevice(int position, String displayName)
    {
        devices[position].displayName = displayName;
    }

    /**
     * The selection stays on the same fireplace: it moves up when an earlier row goes, and is
     * cleared when the selected row goes.
     */
    public void removeDevice(int position)
    {
        SavedDevice[] rest = new SavedDevice[devices.length - 1];
        // Example: removing position 1 from [A, B, C] copies A, then copies C into slot 1, giving
        // [A, C]; a selection of 2 then becomes 1.
        System.arraycopy(devices, 0, rest, 0, position);
        System.arraycopy(devices, position + 1, rest, position, rest.length - position);
        devices = rest;
        if (selectedPosition == position)
        {
            selectedPosition = -1;
        }
        else if (selectedPosition > position)
        {
            selectedPosition--;
        }
    }

    @Override
    public int getCount()
    {
        return devices.length;
    }

    @Override
    public Object getItem(int position)
    {
        return devices[position];
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they shift when a row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device_list, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.device_name);
        name.setText(devices[position].displayName);
        boolean selected = position == selectedPosition;
        // Both branches set the typeface and the background, so a reused row that was selected
        // does not keep its marking.
        name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        convertView.setBackgroundColor(selected ? context.getColor(R.color.textcolor_primary) : Color.TRANSPARENT);
        return convertView;
    }
}
