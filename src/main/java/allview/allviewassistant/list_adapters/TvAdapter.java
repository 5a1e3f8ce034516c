/*
 * A RecyclerView adapter that shows a list of TV items, each with a thumbnail, a shortened title,
 * a corner icon and a progress bar. Clicking an item passes its url, name, location and times to
 * static setters on ProgramTvActivity. It then marks the item selected and clears the flag on the
 * item the activity recorded as previously selected, in whichever adapter that was. Selection
 * lives in each Tv's isSelectedElement, so a selected item that is bound again re-registers its
 * view and progress bar with the activity. Static helpers strip a six-character zone suffix from
 * timestamps, then build the live progress percentage and the "hour - location (name)" title.
 */
package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.ProgramTvActivity;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TvAdapter extends RecyclerView.Adapter<TvAdapter.TvViewHolder> {
    /**
     * Display density shared by all instances; -1 means it has not been read yet, and the first
     * onCreateViewHolder call fills it in.
     */
    static float scale = -1;
    String name;
    String view;
    Context context;
    ArrayList<Tv> tvList;
    /**
     * Set only inside the click handler, from the adapter the activity reports as holding the
     * previously selected item.
     */
    TvAdapter previousTvAdapter;

    public TvAdapter(ArrayList<Tv> tvList, Context context) {
        super();
        this.tvList = tvList;
        this.context = context;
    }

    @Override
    public TvViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_element, parent, false);
        try {
            if (scale == -1) {
                scale = context.getResources().getDisplayMetrics().density;
            }

            // Converts 15 dp to pixels, and the +0.5f rounds to the nearest pixel, e.g. density
            // 2.0 gives 30.5, which is truncated to 30.
            int pixels = (int) (15 * scale + 0.5f);

            v.setPadding(0, pixels, 0, 0);

            return new TvViewHolder(v);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(final TvViewHolder holder, final int position) {
        //here we initialize video name
        if (holder.name != null) {
            // The hour part of the title is present only when time_start parses, so items whose
            // time_start is "-" get the "location - name" form.
            String formtedTitle = formatTitle(tvList.get(position).location, tvList.get(position).time_start, tvList.get(position).time_stop, tvList.get(position).name);

            holder.name.setText(formtedTitle);
        }

        // The tag holds the adapter position, and the click handler and the selected branch below
        // read it back as the index they store in the activity.
        holder.view.setTag(position);

        //items without a start time are marked with the play icon; a recycled view loses it
        if (holder.cornerImage != null && tvList.get(position).time_start.equalsIgnoreCase("-") == true) {
            holder.cornerImage.setImageResource(R.drawable.red_play);
        } else if (holder.cornerImage != null) {
            holder.cornerImage.setImageDrawable(null);
        }
        try {
            // Picasso loads the image asynchronously into mainImage, and any exception is printed
            // so that binding still finishes.
            Uri uri = Uri.parse(tvList.get(position).photo_url);

            Picasso.with(context).load(uri).into(holder.mainImage);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener uses the position captured when the row was bound.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgramTvActivity.changeVideo(tvList.get(position).url, tvList.get(position).name, tvList.get(position).elasticId);
                ProgramTvActivity.setsNameOfLiveVideo(tvList.get(position).name);
                ProgramTvActivity.setsLocationOfLiveVideo(tvList.get(position).location);
                ProgramTvActivity.setsDateEndOfLiveVideo(tvList.get(position).time_stop);
                ProgramTvActivity.setsDateOfLiveVideo(tvList.get(position).time_start);

                // The previous item is cleared before this one is set, so clicking the already
                // selected item (same adapter, same index) sets its flag false and then true
                // again, leaving it selected.
                previousTvAdapter = ProgramTvActivity.getPreviousTvAdapter();
                if (previousTvAdapter != null) {
                    previousTvAdapter.tvList.get(ProgramTvActivity.getPreviousTvAdapterIndex()).isSelectedElement = false;
                }
                tvList.get(position).isSelectedElement = true;
                ProgramTvActivity.setPreviousTvAdapter(TvAdapter.this);
                ProgramTvActivity.setPreviousTvAdapterIndex((int) v.getTag());
                ProgramTvActivity.setsViewOfLiveVideo(holder.view, holder.progressBar);

                // Shows the bar with the live percentage, or hides it when parseTimeForProgressBar
                // returns -1 (for example, time_start "-").
                manageProgressbarVisibility(holder.progressBar, tvList.get(position).time_start, tvList.get(position).time_stop);
            }
        });

        // The same 15 dp top padding as onCreateViewHolder, here computed from the current display
        // metrics.
        int pixels = (int) (15 * context.getResources().getDisplayMetrics().density + 0.5f);

        // Unselected rows get the top padding and a hidden bar, and the selected row gets no
        // padding and a visible bar. The selected row also hands its view and bar to the activity
        // again, so after recycling the activity refers to the view currently showing that item.
        if (tvList.get(position).isSelectedElement == false) {
            holder.progressBar.setVisibility(View.GONE);
            updateView(holder.view, pixels);
        } else {
            updateView(holder.view, 0);

            holder.progressBar.setVisibility(View.VISIBLE);
            ProgramTvActivity.setsViewOfLiveVideoInitial(holder.view);

            ProgramTvActivity.setSpb(holder.progressBar);

            ProgramTvActivity.setPreviousTvAdapter(TvAdapter.this);
            ProgramTvActivity.setPreviousTvAdapterIndex((int) holder.view.getTag());
        }
    }

    /**
     * Fixes the row at 150 x 135 dp converted to pixels and sets only the top padding, so
     * unselected rows sit 15 dp lower than the selected one.
     */
    public void updateView(View view, int pixels) {
        Resources r = context.getResources();
        float hpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, r.getDisplayMetrics());
        float wpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = (int) hpx;
        params.width = (int) wpx;
        view.setLayoutParams(params);
        view.setPadding(0, pixels, 0, 0);
    }

    @Override
    public int getItemCount() {
        return tvList.size();
    }

    /**
     * Caches the row's subviews, and view is the row root, which carries the position tag and
     * click listener.
     */
    public static class TvViewHolder extends RecyclerView.ViewHolder {

        //this is for the video title
        protected TextView name;
        protected ImageView cornerImage, mainImage;
        protected View view;
        protected ProgressBar progressBar;

        public TvViewHolder(View v) {
            super(v);

            name = v.findViewById(R.id.textView);
            mainImage = v.findViewById(R.id.imageView1);
            cornerImage = v.findViewById(R.id.imageView2);
            view = v;
            progressBar = v.findViewById(R.id.progressBar1);
        }

    }

    /**
     * One list entry, and a time_start of "-" marks an entry with no schedule, which shows the
     * play icon and gets no progress percentage.
     */
    public static class Tv {
        public String name, url, time_start, time_stop, location, photo_url, elasticId;
        public boolean isSelectedElement = false;

        public Tv() {
            name = "Test";
            url = "https://www.google.com";
        }

        /**
         * Entry without a schedule: both times are "-" and location is fixed to "Youtube".
         */
        public Tv(String name, String url, String photo_url, String elasticId, boolean isSelectedElement) {
            this.name = name;
            this.url = url;
            this.time_start = "-";
            this.time_stop = "-";
            this.location = "Youtube";
            this.photo_url = photo_url;
            this.elasticId = elasticId;
            this.isSelectedElement = isSelectedElement;
        }

        public Tv(String name, String time_start, String time_stop, String location, String url, String photo_url, String elasticId, boolean isSelectedElement) {
            this.name = name;
            this.url = url;
            this.time_start = time_start;
            this.time_stop = time_stop;
            this.location = location;
            this.photo_url = photo_url;
            this.isSelectedElement = isSelectedElement;
            this.elasticId = elasticId;
        }
    }


    public static void manageProgressbarVisibility(ProgressBar pb, String timeStart, String timeEnd){
        pb.setVisibility(View.VISIBLE);

        int progress = TvAdapter.parseTimeForProgressBar(timeStart, timeEnd);

        if(progress >= 0){
            pb.setProgress(progress);
        } else {
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * Parse the start date and end date and return an Integer number that represent from 0 to 100 the percentage of live started,
     * or -1 if the start date is too short to be parsed
     */
    public static int parseTimeForProgressBar(String startDate, String endDate){

        // Strings of seven characters or fewer, such as "-", return -1 and hide the bar. Longer
        // ones have their last six characters (a zone suffix like +02:00) removed before parsing,
        // so they are read in the device's default time zone.
        if (startDate.length() > 7) {
            //first here we cut the time zone
            String toParseDateStart = startDate.substring(0, startDate.length() - 6);
            String toParseDateEnd = endDate.substring(0, endDate.length() - 6);

            try {
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = parser.parse(toParseDateStart);

                //here we set in the calendar variable the date and we get the time to do millisecond operations with the real current time
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                long startTime = calendar.getTimeInMillis();

                date = parser.parse(toParseDateEnd);

                //here we set in the calendar variable the date and we get the time to do millisecond operations with the real current time
                calendar = Calendar.getInstance();
                calendar.setTime(date);
                long endTime = calendar.getTimeInMillis();

                Date timeNow = new Date();
                calendar = Calendar.getInstance();
                calendar.setTime(timeNow);
                long currentTime = calendar.getTimeInMillis();

                // Before the start, this falls through to return 0, after the end it returns 100,
                // and otherwise it returns elapsed/total as a percentage. For example, start at 0
                // ms, end at 3,600,000 ms and now at 900,000 ms give 900,000*100/3,600,000 = 25.
                // Multiplying before dividing in long keeps whole-percent precision.
                if (currentTime >= startTime) {
                    if (endTime < currentTime) {
                        return 100;
                    } else {
                        int percentage = (int) ((currentTime - startTime) * 100 / (endTime - startTime));
                        return percentage;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached both when the program has not started yet and when parsing throws, so both
            // cases show 0.
            return 0;
        }

        return -1;
    }

    /**
     * Format the title of the live video
     */
    public static String formatTitle(String location, String dateStart, String dateEnd, String name){

        String title = "";

        //get the Hour of the live video
        String hour = parseTime(dateStart);
        // parseTime returns "" for unparseable input, so a length above 2 means a real time such
        // as "9:05".
        if(hour.length() > 2){
            title = hour + " - " + location + " (" + name + ")";
        } else {
            title = location + " - " + name;
        }

        // Titles are capped at 25 characters, so longer ones keep 22 characters plus "...", which
        // is exactly 25.
        if(title.length() <= 25){
            return title;
        } else {
            String newTitle = title.substring(0, 22) + "...";
            return newTitle;
        }
    }

    /**
     * Now here we parse the time and if the minutes are < 10 we append a 0 in front of the minutes
     */
    public static String parseTime(String time){
        String formattedTime = "";
        // Uses the same length guard and six-character zone strip as parseTimeForProgressBar, and
        // input that is too short or fails to parse leaves the result "".
        if (time.length() > 7) {
            String toParseDate = time.substring(0, time.length() - 6);

            try {
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = parser.parse(toParseDate);
                Timestamp timestamp = new Timestamp(date.getTime());
                int minims = timestamp.getMinutes();

                // Only minutes are zero-padded, so 14 h 5 min gives "14:05" and 9 h 30 min gives
                // "9:30".
                if(minims < 10){
                    formattedTime = "" + timestamp.getHours() + ":0" + timestamp.getMinutes() + "";
                } else {
                    formattedTime = "" + timestamp.getHours() + ":" + timestamp.getMinutes() + "";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return formattedTime;
    }

}
