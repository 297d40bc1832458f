/*
 * Implements BaseAdapter.getView with a holder pattern. A new row is inflated from the subclass
 * layout and given a holder from createViewHolder, whose initViews looks up its views once. The
 * holder is then stored in the row's tag. Recycled rows reuse the tagged holder, and bindPosition
 * fills both new and recycled rows.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ViewHolderAdapter extends BaseAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(getLayoutResId(), null);
            holder = createViewHolder();
            holder.initViews(convertView);
            convertView.setTag(holder);
        } else {
            // Assumes every recycled view came from this adapter, so its tag is an ItemHolder.
            holder = (ItemHolder) convertView.getTag();
        }
        holder.bindPosition(position);
        return convertView;
    }

    protected abstract Context getContext();

    protected abstract int getLayoutResId();

    protected abstract ItemHolder createViewHolder();

    public interface ItemHolder {

        void initViews(View itemView);

        void bindPosition(int position);

    }

}
