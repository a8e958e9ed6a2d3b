/*
 * Binds a list of DataLeague rows to list items, giving rows whose status is "2" or "3" a separate
 * special layout. getItemViewType drives both the choice of layout and recycling. The name, score
 * and rank text is set on each call, and a shared ImageLoader, built with the R.drawable.teamlogo
 * resource, fills in the logo.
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

public class CustomLeagueAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private ArrayList<DataLeague> listData;
    /**
     * Created once per adapter from the application context and used for every row's logo.
     */
    public ImageLoader imageLoader;

    public CustomLeagueAdapter(Context context, ArrayList<DataLeague> listData) {

        this.listData = listData;
        layoutInflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context.getApplicationContext(), R.drawable.teamlogo);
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
        // Row ids are simply positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Has to match the two values getItemViewType returns, 0 and 1.
        return 2;
    }

    // Special rows (status "2" or "3") have their own layout, so a list recycles each kind apart.
    @Override
    public int getItemViewType(int position) {
        String status = listData.get(position).getStatus();
        return status.equals("2") || status.equals("3") ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LeagueViewHolder holder;
        // The item's status picks the layout through getItemViewType; getStatus must not return
        // null.
        DataLeague data = listData.get(position);

        // A recycled convertView always comes from the same view type, so its tag holds a holder
        // for the matching layout.
        if (convertView == null) {
            if (getItemViewType(position) == 1) {
                convertView = layoutInflater.inflate(R.layout.league_special_item, null);
            } else {
                convertView = layoutInflater.inflate(R.layout.league_item, null);
            }
            holder = new LeagueViewHolder();
            // Both layouts must contain name, score and rank; the logo view may be missing and is
            // checked below.
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.score = (TextView) convertView.findViewById(R.id.score);
            holder.rank = (TextView) convertView.findViewById(R.id.rank);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);

            convertView.setTag(holder);
        } else {
            holder = (LeagueViewHolder) convertView.getTag();
        }

        holder.name.setText(data.getName());
        holder.score.setText(data.getScore());
        holder.rank.setText(data.getRank());
        ImageView img = holder.logo;
        // holder.logo is null when the inflated layout has no R.id.logo view.
        if (img != null) {
            imageLoader.display(data.getLogo(), img);
        }

        return convertView;
    }

    static class LeagueViewHolder {
        TextView name;
        TextView score;
        TextView rank;
        ImageView logo;
    }

}
