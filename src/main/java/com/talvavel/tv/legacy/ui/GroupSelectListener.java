/*
 * Moving the selection through the groups of the live channel panel shows that group's channels.
 */
package com.talvavel.tv.legacy.ui;

import android.view.View;
import android.widget.AdapterView;

public final class GroupSelectListener implements AdapterView.OnItemSelectedListener {
    public final LiveChannelPanel panel;

    public GroupSelectListener(LiveChannelPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        panel.selectGroup(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
