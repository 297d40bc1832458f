/*
 * Shows a scrolling list of channels where each entry becomes either a channel row or, for a null
 * entry, a row with a spinning progress bar. setChannels stores the list and addChannels appends
 * to that same list, and each refreshes the whole view. getItemViewType chooses the row kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in the title, counts
 * and thumbnail. A tap on a channel row is passed to the registered listener with the row's
 * current adapter position.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.ChannelObject;

import java.util.ArrayList;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stays null until setOnChannelClickListener is called; the click handler checks for null, so
     * taps are ignored until a listener is set.
     */
    OnChannelClickListener listener;
    /**
     * Holds the caller's list itself, so addChannels also grows the list that was passed to
     * setChannels.
     */
    private ArrayList<ChannelObject> channels;
    private Context context;
    /**
     * These two values are the only view types getItemViewType returns, and onCreateViewHolder
     * switches on them.
     */
    private final int VIEW_TYPE_CHANNEL = 0;
    private final int VIEW_TYPE_LOADING = 1;


    public ChannelAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<ChannelObject> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<ChannelObject> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    /**
     * Requires setChannels to have stored a non-null list first, because addAll is called on the
     * stored list directly.
     */
    public void addChannels(ArrayList<ChannelObject> channels) {
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no list set, the count is 0, so nothing is drawn before setChannels runs.
        return getChannels() == null ? 0 : getChannels().size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row at the end of the list
        if (getChannels().get(position) == null) {
            return VIEW_TYPE_LOADING;
        } else {
            return VIEW_TYPE_CHANNEL;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof ChannelViewHolder) {
            ChannelViewHolder vh = (ChannelViewHolder) viewHolder;
            ChannelObject channel = getChannels().get(i);

            vh.nameView.setText(channel.getTitle());
            // Counts above 1 are passed through NumberFormatter and get a plural label. A count of
            // 0 or 1 is printed raw with the singular label, so 0 shows as "0 track".
            if (channel.getVideoCount() > 1) {
                vh.tracksView.setText(NumberFormatter.format(channel.getVideoCount()) + " tracks");
            } else {
                vh.tracksView.setText(channel.getVideoCount() + " track");
            }

            // Unlike the track text, the singular subscriber branch still formats the number, so 0
            // or 1 subscribers reads "<formatted> subscribe".
            if (channel.getSubscriberCount() > 1) {
                vh.subCountView.setText(NumberFormatter.format(channel.getSubscriberCount()) + " subscribes");
            } else {
                vh.subCountView.setText(NumberFormatter.format(channel.getSubscriberCount()) + " subscribe");
            }

            // Any exception from loading the image is printed, and binding of the row still
            // finishes.
            try {
                // The thumbnail URL is the thumbnail source; when empty, the default
                // thumbnail is set directly instead of loading.
                if (TextUtils.isEmpty(channel.getThumbnailUrl())) {
                    vh.thumbView.setImageResource(R.drawable.item_video_img_thumb);
                } else {
                    ImageLoader.with(context)
                            .load(channel.getThumbnailUrl())
                            .placeholder(R.drawable.item_video_img_thumb)
                            .error(R.drawable.item_video_img_thumb)
                            .into(vh.thumbView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (viewHolder instanceof LoadingViewHolder) {
            LoadingViewHolder lvh = (LoadingViewHolder) viewHolder;
            // Indeterminate mode makes the bar animate continuously instead of showing a fixed
            // amount.
            lvh.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The null start value is never returned, because getItemViewType only ever yields the two
        // types tested here.
        RecyclerView.ViewHolder vh = null;
        View view;
        if (i == VIEW_TYPE_CHANNEL) {
            // Passing the parent with attachToRoot false keeps the layout's params, and leaves
            // attaching the row to RecyclerView.
            view = LayoutInflater.from(context).inflate(R.layout.item_channel, viewGroup, false);
            vh = new ChannelViewHolder(view);
        } else if (i == VIEW_TYPE_LOADING) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, viewGroup, false);
            vh = new LoadingViewHolder(view);
        }
        return vh;
    }

    public void setOnChannelClickListener(OnChannelClickListener l) {
        this.listener = l;
    }

    public interface OnChannelClickListener {
        void onItemClick(View view, int position);
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
            AppUtils.styleProgressBar(context,progressBar);
        }
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView;
        TextView tracksView;
        TextView subCountView;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.img_thumb);
            nameView = (TextView) itemView.findViewById(R.id.txt_name);
            tracksView = (TextView) itemView.findViewById(R.id.txt_tracks);
            subCountView = (TextView) itemView.findViewById(R.id.txt_subcount);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The position is read at click time so it matches the current list.
                    // RecyclerView can return NO_POSITION (-1) here, and that value is passed to
                    // the listener unchanged.
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(view, position);
                    }
                }
            });
        }

    }
}
