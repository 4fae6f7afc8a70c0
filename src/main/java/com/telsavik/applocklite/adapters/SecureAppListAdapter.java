/*
 * Renders each locked app as a row with its name, an icon decoded from the stored bytes and an
 * unlock button, using the parent adapter's row layout and ViewHolder. A tap on that button writes
 * the app back as a user record, deletes its locked record by package name, drops it from the list
 * and refreshes the rows. The list is held by reference, so whoever passed it in sees the removal.
 */
package com.telsavik.applocklite.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsavik.applocklite.R;
import com.telsavik.applocklite.database.Storage;
import com.telsavik.applocklite.model.AppListModel;

import java.util.List;

/**
 * Shows locked apps. Tapping an item's unlock icon moves it from the locked table back into the
 * user table and removes it from the shared list.
 */
public class SecureAppListAdapter extends AppListAdapter {

    private LayoutInflater layoutInflater;

    /**
     * The caller's list object itself, not a copy: removals in the click handler shrink the list
     * that getView indexes by position.
     */
    private List<AppListModel> listStorage;

    /**
     * Built from the constructor's context and used only by the unlock tap.
     */
    private Storage storage;

    /**
     * Kept for the toast and for the resources that turn the bitmap back into a drawable.
     */
    private Context context;

    public SecureAppListAdapter(Context context, List<AppListModel> customizedListView) {
        super(context, customizedListView);
        layoutInflater = LayoutInflater.from(context);
        listStorage = customizedListView;
        storage = new Storage(context);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppListAdapter.ViewHolder listViewHolder;
        if (convertView == null) {
            listViewHolder = new AppListAdapter.ViewHolder();
            convertView = layoutInflater.inflate(R.layout.installed_app_list, parent, false);
            listViewHolder.textInListView = (TextView) convertView.findViewById(R.id.list_app_name);
            listViewHolder.imageInListView = (ImageView) convertView.findViewById(R.id.app_icon);
            listViewHolder.checkBoxInListView = (ImageView) convertView.findViewById(R.id.checkBox);
            // Set only on a newly inflated row; a recycled row already carries the unlock icon and
            // description, so the else branch skips them.
            listViewHolder.checkBoxInListView.setImageResource(R.drawable.unlock);
            listViewHolder.checkBoxInListView.setContentDescription("Unlock");
            convertView.setTag(listViewHolder);
        } else {
            listViewHolder = (AppListAdapter.ViewHolder) convertView.getTag();
        }

        // The model object is captured here, so the handler removes this exact app even if earlier
        // removals have shifted positions.
        final AppListModel app = listStorage.get(position);
        listViewHolder.textInListView.setText(app.getName());
        // The stored bytes are decoded on every bind; the same bitmap is reused below to build the
        // drawable saved with the user record.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(app.getBytes(), 0, app.getBytes().length);
        listViewHolder.imageInListView.setImageBitmap(bitmap);

        // The listener is replaced on every bind, so a recycled row never keeps the handler of the
        // app it showed before.
        listViewHolder.checkBoxInListView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(context, app.getName() + " unlocked", Toast.LENGTH_SHORT).show();
                // The user record is inserted before the locked record is deleted, so the app is
                // never in neither table.
                storage.insertUserRecord(app.getName(), app.getPackName(), "true", new BitmapDrawable(context.getResources(), bitmap));
                storage.deleteRecord(app.getPackName());
                // remove(Object) drops the first element equal to this model.
                listStorage.remove(app);
                // Without this call the ListView would keep drawing the removed row.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }
}
