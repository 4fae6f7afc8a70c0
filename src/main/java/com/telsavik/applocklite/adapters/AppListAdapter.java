/*
 * Binds a list of AppListModel rows (name and icon bytes) to the installed_app_list layout and
 * lets the user lock an app by tapping its checkBox image. Locking writes a record through
 * Storage.insertRecord, deletes the package's user record and drops the row. While binding, any
 * row whose package Storage already reports as locked is removed from the list. The list is the
 * caller's own object, so every removal here also changes the list held by the activity.
 */
package com.telsavik.applocklite.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsavik.applocklite.R;
import com.telsavik.applocklite.database.Storage;
import com.telsavik.applocklite.model.AppListModel;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;

    /**
     * Not copied: AppsList passes its installedApps, so removals here shrink that list too.
     */
    private List<AppListModel> listStorage;

    private Storage storage;

    private Context context;

    public AppListAdapter(Context context, List<AppListModel> customizedListView) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listStorage = customizedListView;
        storage = new Storage(context);
        this.context =context;
    }

    @Override
    public int getCount() {
        return listStorage.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position as an Integer, not the AppListModel at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 100;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder listViewHolder;
        if(convertView == null){
            listViewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.installed_app_list, parent, false);
            listViewHolder.textInListView = (TextView)convertView.findViewById(R.id.list_app_name);
            listViewHolder.imageInListView = (ImageView)convertView.findViewById(R.id.app_icon);
            listViewHolder.checkBoxInListView = (ImageView) convertView.findViewById(R.id.checkBox);
            convertView.setTag(listViewHolder);
        }else{
            listViewHolder = (ViewHolder)convertView.getTag();
        }

        listViewHolder.textInListView.setText(listStorage.get(position).getName());

        // Icons are kept as encoded bytes and decoded on every bind, with no caching.
        Bitmap bitmap = BitmapFactory.decodeByteArray(listStorage.get(position).getBytes(), 0, listStorage.get(position).getBytes().length);
        listViewHolder.imageInListView.setImageBitmap(bitmap);


        // The row is dropped if its package is already locked. This changes listStorage while
        // ListView is laying out, which ignores the notifyDataSetChanged, so the list is told
        // again after this layout and redraws its rows.
        if (storage.checkValueExistance(listStorage.get(position).getPackName())){
            listStorage.remove(position);
            notifyDataSetChanged();
            parent.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        // A new listener is set on each bind, so a recycled row acts on the position it currently
        // shows.
        listViewHolder.checkBoxInListView.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMessage(listStorage.get(position).getName()+" locked");

                Bitmap bitmap = BitmapFactory.decodeByteArray(listStorage.get(position).getBytes(), 0, listStorage.get(position).getBytes().length);
                // insertRecord takes a Drawable, so the stored bytes are decoded again and wrapped
                // for it.
                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);


                // The order matters: the locked record is written with flag "false" before the
                // user record is deleted, so the package is in at least one table at every step.
                storage.insertRecord(listStorage.get(position).getName(),listStorage.get(position).getPackName(), "false", drawable);

                storage.deleteUserRecord(listStorage.get(position).getPackName());

                // Removing the row and notifying drops it from view at once, without reloading
                // from Storage.
                listStorage.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    static class ViewHolder{
        TextView textInListView;

        ImageView imageInListView;
        ImageView checkBoxInListView;
    }

    private void showMessage(String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
