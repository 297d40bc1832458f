/*
 * Feeds a navigation drawer list with six fixed menu rows, each a title and an icon. At bind time
 * AppPreferences.isLoggedIn() picks the logged-in or logged-out arrays. The same position indexes
 * a title array and its icon array, so the four arrays must keep the same length and order. In the
 * logged-in state the "Sign out" row shows the account email in place of the arrow. Taps on a row
 * reach the OnItemClickListener registered through setOnItemClickListener, carrying the adapter
 * position.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.R;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Indexed by adapter position together with loggedOutIcons; getItemCount counts
     * loggedInTitles, so this array needs at least as many entries.
     */
    public String[] loggedOutTitles = { "What To Watch", "Uploaded", "Liked Videos", "My Playlists","Subscriptions", "Signin with Youtube" };


    public String[] loggedInTitles = { "What To Watch", "Uploaded", "Liked Videos", "My Playlists", "Subscriptions", "Sign out"};


    public Integer[] loggedOutIcons = {
            R.drawable.b_ic_what_to_watch,
            R.drawable.b_ic_uploads,
            R.drawable.b_ic_likes,
            R.drawable.b_ic_playlists,
            R.drawable.b_ic_subscriptions,
            R.drawable.b_ic_signout
    };

    public Integer[] loggedInIcons = {
            R.drawable.b_ic_what_to_watch,
            R.drawable.b_ic_uploads,
            R.drawable.b_ic_likes,
            R.drawable.b_ic_playlists,
            R.drawable.b_ic_subscriptions,
            R.drawable.b_ic_signin
    };

    /**
     * getItemViewType reports viewTypeItem for every position, so onCreateViewHolder takes the
     * item branch.
     */
    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;

    private Activity activity;
    /**
     * Read on every bind, so a change of login state shows once rows are bound again.
     */
    private AppPreferences account;



    public DrawerAdapter(Activity activity) {
        super();
        this.activity = activity;
        account = new AppPreferences(activity);

    }


    /**
     * Returns the title for a position from the array that matches the current login state; a null
     * account falls back to the logged-out titles.
     */
    public Object getItem(int position) {
        if (account != null && account.isLoggedIn()) {
            return loggedInTitles[position];
        } else {
            return loggedOutTitles[position];
        }
    }

    public int getItemCount() {
        return loggedInTitles.length;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypeItem;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {




        // Holders are recycled, so the else branch below resets the arrow and email views that a
        // previous bind as the sign-out row may have changed.
        if (holder instanceof MenuItemHolder) {
        MenuItemHolder menuItemHolder = (MenuItemHolder) holder;

            if (account.isLoggedIn()) {
                menuItemHolder.titleView.setText(loggedInTitles[position]);
                menuItemHolder.iconView.setImageResource(loggedInIcons[position]);
                // The sign-out row is found by its title text, so renaming that entry in
                // loggedInTitles needs the same change here.
                if (loggedInTitles[position].equals("Sign out")) {
                    menuItemHolder.arrowView.setVisibility(View.GONE);
                    menuItemHolder.accountView.setVisibility(View.VISIBLE);
                    menuItemHolder.accountView.setText(account.getAccountEmail() + "");
                }else{
                    menuItemHolder.arrowView.setVisibility(View.VISIBLE);
                    menuItemHolder.accountView.setVisibility(View.GONE);
                    menuItemHolder.accountView.setText("");
                }
            } else {
                menuItemHolder.accountView.setVisibility(View.GONE);
                menuItemHolder.titleView.setText(loggedOutTitles[position]);
                menuItemHolder.iconView.setImageResource(loggedOutIcons[position]);
            }
        }else if(holder instanceof LoadingHolder){
            ((LoadingHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Inflates the row layout for the given type; any type other than the two constants yields
     * null.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == viewTypeItem) {
            View v1 = LayoutInflater.from(activity).inflate(R.layout.youtube_drawer_list_item, parent, false);
            vh = new MenuItemHolder(v1);
        } else if (viewType == viewTypeLoading) {
            View v2 = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
            vh = new LoadingHolder(v2);
        }
        return vh;
    }


    public class MenuItemHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView accountView;
        ImageView iconView;
        View arrowView;

        public MenuItemHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.txt_title);
            accountView = (TextView) v.findViewById(R.id.txt_email);
            iconView = (ImageView) v.findViewById(R.id.img_thumb);
            arrowView = v.findViewById(R.id.view_arrow);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is passed on as is, which can be RecyclerView.NO_POSITION while
                    // the list waits for layout.
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(view, position);
                    }
                }
            });
        }
    }

    public class LoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);

        }
    }


    /**
     * Stays null until setOnItemClickListener is called; taps are ignored until then.
     */
    OnItemClickListener listener;

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.listener = mItemClickListener;
    }
}
