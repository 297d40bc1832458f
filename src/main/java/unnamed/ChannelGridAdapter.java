/*
 * Fills grid cells with channel title, subscriber count, track count and thumbnail, using the
 * item_channel layout. The ViewHolderAdapter base class gets this adapter's context, layout id and
 * a new ChannelItemViewHolder from the three hook methods. In that holder, initViews looks up the
 * child views once, and bindPosition later fills them from the channel at a given position.
 * bindPosition relies on the fields initViews sets, so initViews must run first on each holder.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.ChannelObject;

import java.util.ArrayList;

/**
 * Shows the same item_channel rows as ChannelAdapter, but through the ViewHolderAdapter hooks,
 * without a loading row.
 */
public class ChannelGridAdapter extends ViewHolderAdapter {

    private ArrayList<ChannelObject> channels;
    /**
     * Package-private so the inner holder can pass it to ImageLoader.
     */
    Context context;

    public ChannelGridAdapter(Context context) {

        this.context = context;
    }

    public ArrayList<ChannelObject> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<ChannelObject> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getChannels() == null ? 0 : getChannels().size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the channel at the position with no bounds or null check. When the list is null,
        // getCount reports 0.
        return getChannels().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever entries are inserted or removed.
        return position;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_channel;
    }

    @Override
    protected ItemHolder createViewHolder() {
        // A fresh, empty holder is returned on each call, with its views unset until initViews
        // runs.
        return new ChannelItemViewHolder();
    }

    class ChannelItemViewHolder implements ItemHolder {

        ImageView thumbView;
        TextView nameView;
        TextView tracksView;
        TextView subCountView;
        @Override
        public void initViews(View v) {
            thumbView = (ImageView) v.findViewById(R.id.img_thumb);
            nameView = (TextView) v.findViewById(R.id.txt_name);
            tracksView = (TextView) v.findViewById(R.id.txt_tracks);
            subCountView = (TextView) v.findViewById(R.id.txt_subcount);
        }

        @Override
        public void bindPosition(int position) {
            // The entry is read from the list current at bind time, so after setChannels,
            // rebinding picks up the new data.
            ChannelObject channel = getChannels().get(position);
            nameView.setText(channel.getTitle());
            if (channel.getSubscriberCount() > 1) {
                subCountView.setText(NumberFormatter.format(channel.getSubscriberCount()) + " subscribes");
            } else {
                subCountView.setText(NumberFormatter.format(channel.getSubscriberCount()) + " subscribe");
            }

            // Same labelling rule as ChannelAdapter. Above 1 is formatted and plural, so 0 or 1
            // prints the raw number with "track".
            if (channel.getVideoCount() > 1) {
                tracksView.setText(NumberFormatter.format(channel.getVideoCount()) + " tracks");
            } else {
                tracksView.setText(channel.getVideoCount() + " track");
            }

            try {
                // The thumbnail URL goes to ImageLoader even when empty, with no TextUtils check.
                // The placeholder and error images are both the default thumbnail.
                ImageLoader.with(context)
                        .load(channel.getThumbnailUrl())
                        .placeholder(R.drawable.item_video_img_thumb)
                        .error(R.drawable.item_video_img_thumb)
                        .into(thumbView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
