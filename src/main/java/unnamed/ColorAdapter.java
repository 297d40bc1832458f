/*
 * Shows a fixed palette as circular swatches, one per integer in the colors array resource. The
 * array is read once in the constructor. Each row tints its icon with the color at its position. A
 * tap reports the adapter position to the listener, which can call getColor to turn that position
 * back into the color value.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.music.foryt3.R;
import de.hdodenhof.circleimageview.CircleImageView;

public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    OnColorClickListener listener;
    private int[] colors;
    private Context context;

    public ColorAdapter(Context context) {
        this.context = context;
        // Read once here, so the number of rows stays fixed for the adapter's life.
        colors = context.getResources().getIntArray(R.array.colors);
    }

    /**
     * No bounds check. The position must be between 0 and colors.length - 1, so an index of -1
     * from getAdapterPosition would throw ArrayIndexOutOfBoundsException.
     */
    public int getColor(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int i) {
        // Only delegates, so the RecyclerView default of NO_ID is kept and the ids are not stable.
        return super.getItemId(i);
    }

    @Override
    public int getItemCount() {
        return colors != null ? colors.length : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast always succeeds because onCreateViewHolder builds nothing but ColorViewHolder.
        ColorViewHolder vh = (ColorViewHolder) holder;
        // The color filter tints the circle image with the palette value instead of swapping the
        // drawable.
        vh.iconView.setColorFilter(colors[i]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // With a null root, the layout's own layout_* attributes are dropped, and the
        // RecyclerView's LayoutManager supplies default params.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_color, null);

        return new ColorViewHolder(itemView);
    }

    public void setOnColorClickListener(OnColorClickListener l) {
        this.listener = l;
    }


    public interface OnColorClickListener {
        void onItemClick(View view, int position);
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {

        CircleImageView iconView;

        public ColorViewHolder(final View itemView) {
            super(itemView);
            iconView = (CircleImageView) itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (listener != null)
                        listener.onItemClick(view, position);
                }
            });
        }

    }
}
