/*
 * Feeds a ListView with DataMessage rows, each inflated from message_item, with the message's url
 * as its text and its icons string loaded into the row image by ImageLoader. A MessageViewHolder
 * stored as the row's tag keeps the two views, so findViewById runs only when a row is first
 * inflated and recycled rows are just rebound.
 */
package ir.norvarix.football;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomMessageAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * The list is kept by reference, so changes to it appear after notifyDataSetChanged.
     */
    private ArrayList<DataMessage> listData;
    public ImageLoader imageLoader;

    public CustomMessageAdapter(Context context, ArrayList<DataMessage> listData) {

        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context.getApplicationContext(), R.drawable.action_newmessage);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they follow the index rather than the message when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MessageViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.message_item, null);
            holder = new MessageViewHolder();
            holder.url = (TextView) convertView.findViewById(R.id.url);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            // A recycled row always came from this adapter, so its tag is the holder set when that
            // row was inflated.
            holder = (MessageViewHolder) convertView.getTag();
        }

        DataMessage data = listData.get(position);
        // The row's TextView turns the url into a link (autoLink web).
        holder.url.setText(data.getUrl());
        imageLoader.display(data.getIcons(), holder.icon);

        return convertView;
    }

    static class MessageViewHolder {
        TextView url;
        ImageView icon;
    }

}
