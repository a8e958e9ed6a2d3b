/*
 * Binds a list of DataMatch rows to match_item views, showing teams, time, date, logos, the final
 * goals and the user's predicted goals. If both goals are filled, the goals box replaces the date
 * box and a points label is computed by comparing the prediction with the result. Unplayed matches
 * show the date box. Logos are loaded through a shared ImageLoader built with the
 * R.drawable.teamlogo resource.
 */
package ir.norvarix.football;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomMatchAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private ArrayList<DataMatch> listData;
    public ImageLoader imageLoader;

    public CustomMatchAdapter(Context context, ArrayList<DataMatch> listData) {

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
        // Row ids are just positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MatchViewHolder holder;
        // These three views are not cached in the holder, so both branches below look them up with
        // findViewById on every call.
        LinearLayout dateBox;
        LinearLayout goalsBox;
        TextView gain;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.match_item, null);

            goalsBox = (LinearLayout) convertView.findViewById(R.id.goalsBox);
            dateBox = (LinearLayout) convertView.findViewById(R.id.dateBox);
            gain = (TextView) convertView.findViewById(R.id.gainText);

            holder = new MatchViewHolder();
            holder.team1 = (TextView) convertView.findViewById(R.id.team1);
            holder.team2 = (TextView) convertView.findViewById(R.id.team2);
            holder.goal1 = (TextView) convertView.findViewById(R.id.goal1);
            holder.goal2 = (TextView) convertView.findViewById(R.id.goal2);
            holder.pred1 = (TextView) convertView.findViewById(R.id.pred1);
            holder.pred2 = (TextView) convertView.findViewById(R.id.pred2);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.logo1 = (ImageView) convertView.findViewById(R.id.logo1);
            holder.logo2 = (ImageView) convertView.findViewById(R.id.logo2);

            convertView.setTag(holder);
        } else {
            holder = (MatchViewHolder) convertView.getTag();
            // A recycled row has to find these views again, since only the holder was stored in
            // the tag.
            goalsBox = (LinearLayout) convertView.findViewById(R.id.goalsBox);
            dateBox = (LinearLayout) convertView.findViewById(R.id.dateBox);
            gain = (TextView) convertView.findViewById(R.id.gainText);

        }

        DataMatch data = listData.get(position);

        // All four getters must return non-null strings, since equals is called on each of them.
        String goal1 = data.getGoal1();
        String goal2 = data.getGoal2();
        String pred1 = data.getPred1();
        String pred2 = data.getPred2();

        holder.time.setText(data.getTime());
        holder.date.setText(data.getDate());
        holder.team1.setText(data.getTeam1());
        holder.team2.setText(data.getTeam2());
        holder.goal1.setText(goal1);
        holder.goal2.setText(goal2);
        holder.pred1.setText(pred1);
        holder.pred2.setText(pred2);

        // Both goals present means the result is known: goalsBox shows and dateBox
        // hides; otherwise the reverse.
        if (!goal1.equals("") && !goal2.equals("")) {
            dateBox.setVisibility(View.GONE);
            goalsBox.setVisibility(View.VISIBLE);

            // Once filled, all four values must be integer strings, because parseInt throws
            // NumberFormatException otherwise.
            if (!pred1.equals("") && !pred2.equals("")) {
                int g1 = Integer.parseInt(goal1);
                int g2 = Integer.parseInt(goal2);
                int p1 = Integer.parseInt(pred1);
                int p2 = Integer.parseInt(pred2);

                // exact score, same goal difference, same winner, otherwise participation points
                if (g1 == p1 && g2 == p2) {
                    gain.setText("10 \u0627\u0645\u062a\u06cc\u0627\u0632");
                } else if ((g1 - g2) == (p1 - p2)) {
                    gain.setText("7 \u0627\u0645\u062a\u06cc\u0627\u0632");
                } else if ((g1 - g2) * (p1 - p2) > 0) {
                    gain.setText("5 \u0627\u0645\u062a\u06cc\u0627\u0632");
                } else {
                    // For example, a 2-1 result with a 0-1 prediction gives 1 * -1 = -1, which
                    // yields the 2-point label.
                    gain.setText("2 \u0627\u0645\u062a\u06cc\u0627\u0632");
                }
            } else {
                // If the result is known but either predicted value is empty, a fixed label
                // without points is shown.
                gain.setText("\u0628\u062f\u0648\u0646 \u067e\u06cc\u0634 \u0628\u06cc\u0646\u06cc");
            }
        } else {
            dateBox.setVisibility(View.VISIBLE);
            goalsBox.setVisibility(View.GONE);
        }

        ImageView img1 = holder.logo1;
        ImageView img2 = holder.logo2;
        // Either logo view may be missing from the layout, so each one is checked before loading.
        if (img1 != null)
            imageLoader.display(data.getLogo1(), img1);
        if (img2 != null)
            imageLoader.display(data.getLogo2(), img2);

        return convertView;
    }

    static class MatchViewHolder {
        TextView team1;
        TextView team2;
        TextView goal1;
        TextView goal2;
        TextView pred1;
        TextView pred2;
        TextView time;
        TextView date;
        ImageView logo1;
        ImageView logo2;
    }

}
