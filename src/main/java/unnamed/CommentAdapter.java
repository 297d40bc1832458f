/*
 * Feeds a ListView with comment rows showing avatar, user name and text from its own comments
 * list. ArrayAdapter is built without data, so getCount and getView read from that list instead.
 * getView reuses recycled rows through a tagged holder. setComments replaces the list and
 * addComments appends to it, and both refresh the view.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.foryt3.R;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<YoutubeComment> {
    private Context context;
    private List<YoutubeComment> comments;

    public CommentAdapter(Context context, List<YoutubeComment> comments) {
        // Only the layout id goes to ArrayAdapter, so its internal list starts empty; the comments
        // field is where the rows actually come from.
        super(context, R.layout.item_comment);
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getCount() {
        // The comments list must be non-null, because a null list throws here the first time the
        // ListView asks for the count.
        return getComments().size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;
        // A new row is inflated only when no recycled view is offered. Its child lookups are
        // cached in a holder stored as the view's tag, and reused rows get the holder back from
        // that tag.
        if (convertView == null) {
            holder = new CommentViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root ignores the layout's root layout_* attributes, and the
            // ListView supplies default params.
            convertView = inflater.inflate(R.layout.item_comment, null);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.contentView = (TextView) convertView.findViewById(R.id.tvComment);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }
        YoutubeComment comment = getComments().get(position);
        ImageView ivIcon = holder.avatarView;
        try {
            // The avatar URL is the avatar image source. When it is empty, the default
            // avatar is set directly.
            if (TextUtils.isEmpty(comment.getAvatarUrl())) {
                ivIcon.setImageResource(R.drawable.default_user_avatar);
            } else {
                ImageLoader.with(context).load(comment.getAvatarUrl()).placeholder(R.drawable.default_user_avatar).error(R.drawable.default_user_avatar).into(ivIcon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The text is set on every call, recycled or not, so a reused row never keeps the previous
        // comment's text.
        holder.contentView.setText(comment.getComment());
        holder.nameView.setText(comment.getUserName());

        return convertView;
    }

    public List<YoutubeComment> getComments() {
        return comments;
    }

    public void setComments(List<YoutubeComment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    /**
     * The items are appended into the stored list, which is also the caller's list, one by one.
     * The view is refreshed once at the end, and the stored list must not be null.
     */
    public void addComments(List<YoutubeComment> loadedComments) {
        for (YoutubeComment c : loadedComments) {
            comments.add(c);
        }
        notifyDataSetChanged();
    }

    class CommentViewHolder {
        ImageView avatarView;
        TextView contentView;
        TextView nameView;
    }
}
