/*
 * Base for fragments that inflate a layout named by the subclass and then hand the inflated view
 * to initViews; subclasses reach the attached activity through a protected field.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
	protected Activity activity;
	
	protected void restoreState(Bundle savedInstanceState){
		
	}
	
	protected abstract int getLayoutResId();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(savedInstanceState != null){
			restoreState(savedInstanceState);
		}
		// Passing false leaves attaching the view to the container to the fragment framework;
		// saved state has already been restored before initViews runs.
		View view = inflater.inflate(getLayoutResId(),container, false);
		initViews(view);
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach comes before onCreateView in the fragment lifecycle, so subclasses can use this
		// field inside initViews.
		this.activity = activity;
	}
	
	
	protected abstract void initViews(View view);
}
