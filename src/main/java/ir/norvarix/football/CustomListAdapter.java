/*
 * Binds a list of DataNews rows to list items, showing title, visit count, time and an image. The
 * typelist string passed in picks one layout for every row: video_item for "video" and news_item
 * otherwise. An ImageLoader built from the application context fills in each image.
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

public class CustomListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private ArrayList<DataNews> listData;
    /**
     * Fixed for the adapter's lifetime, so all rows share one layout and the default single view
     * type keeps recycling correct.
     */
    private String typelist;
    public ImageLoader imageLoader;

    public CustomListAdapter(Context context, ArrayList<DataNews> listData, String typelist) {

        this.listData = listData;
        this.typelist = typelist;
        layoutInflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context.getApplicationContext(), 90, 70);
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
        // Row ids are just positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NewsViewHolder holder;

        if (convertView == null) {
            // typelist must not be null, because equals is called on it here.
            if (typelist.equals("video")) {
                convertView = layoutInflater.inflate(R.layout.video_item, null);
            } else {
                convertView = layoutInflater.inflate(R.layout.news_item, null);
            }

            holder = new NewsViewHolder();
            // Both layouts must contain title, visit and time; image_news may be missing and is
            // checked below.
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.visit = (TextView) convertView.findViewById(R.id.visit);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.image = (ImageView) convertView.findViewById(R.id.image_news);

            convertView.setTag(holder);
        } else {
            holder = (NewsViewHolder) convertView.getTag();
        }

        // Data is bound on every call, both for new rows and recycled ones, so a reused row never
        // keeps stale text.
        DataNews data = listData.get(position);

        holder.title.setText(data.getTitle());
        holder.visit.setText(data.getVisit());
        holder.time.setText(data.getTime());
        ImageView img = holder.image;
        // holder.image is null when the layout has no R.id.image_news view.
        if (img != null) {
            imageLoader.display(data.getImage(), img);
        }

        return convertView;
    }

    static class NewsViewHolder {
        TextView title;
        TextView visit;
        TextView time;
        ImageView image;
    }

}
