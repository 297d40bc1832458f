// Stand-in for com.special.ResideMenu.ResideMenuItem, part of a third-party side-menu library
// this machine cannot have. Written from the app's calls; not the library's code.
package com.special.ResideMenu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One row of the menu: an icon and a title. A selected row shows its title in full white. */
public class ResideMenuItem extends LinearLayout {

    public ResideMenuItem(Context context, int iconRes, String title) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        setPadding(padding * 2, padding / 2, padding, padding / 2);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        int iconSize = (int) (32 * density);
        addView(icon, new LayoutParams(iconSize, iconSize));

        TextView text = new TextView(context);
        text.setText(title);
        text.setPadding(padding, 0, 0, 0);
        text.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{Color.WHITE, 0xB3FFFFFF}));
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
