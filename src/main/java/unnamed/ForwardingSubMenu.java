/*
 * Submenu that, after its own item change handling, also tells its parent menu of the change,
 * passing on whether the structure changed so the parent updates too.
 */
package unnamed;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.SubMenuBuilder;

public class ForwardingSubMenu extends SubMenuBuilder {

	public ForwardingSubMenu(Context context, MenuBuilder parentMenu, MenuItemImpl item) {
		super(context, parentMenu, item);
	}

	@Override
	public void onItemsChanged(boolean structureChanged) {
		super.onItemsChanged(structureChanged);
		((MenuBuilder) getParentMenu()).onItemsChanged(structureChanged);
	}
}
