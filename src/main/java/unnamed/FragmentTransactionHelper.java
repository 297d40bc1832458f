/*
 * Places fragments into one container view through the activity's support FragmentManager, which
 * the constructor fetches once and each call reuses. add and replace each commit one transaction
 * on containerId, and push it onto the back stack with no name when asked. pop undoes the newest
 * back-stack entry.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.music.foryt3.R;

public class FragmentTransactionHelper 
{
    private FragmentActivity activity;
    private FragmentManager fragmentManager;
    private int containerId;
    private static String tag = "FragmentTransactionHelper";
    
    public FragmentTransactionHelper(FragmentActivity activity,int containerId)
    {
        this.activity = activity;
        this.containerId = containerId;
        fragmentManager = activity.getSupportFragmentManager();
    }
    
    public void add(Fragment fragment,boolean addToBackStack)
    {
    	// The transaction is built only while the activity reports a fragment manager; otherwise
    	// the call does nothing.
    	if(activity.getSupportFragmentManager() != null)
    	{
	        FragmentTransaction transaction = fragmentManager.beginTransaction();
	        // Enter, exit, pop-enter and pop-exit animations, in the order setCustomAnimations
	        // takes them. replace sets no animations.
	        transaction.setCustomAnimations(R.anim.slide_in_from_right,R.anim.stack_push, R.anim.stack_pop, R.anim.slide_out_to_right);
	        if(addToBackStack)
	        {
	            // A back-stack entry lets pop, or the back key, remove this fragment again,
	            // playing the stack_pop and slide_out_to_right animations.
	            transaction.add(containerId, fragment).addToBackStack(null).commit();
	        }
	        else
	        {
	        	Log.i(tag, "addFragmentToView - not stack");
	            transaction.add(containerId, fragment).commit();
	        }
    	}
    }
    
    public void replace(Fragment fragment,boolean addToBackStack)
    {
    	if(activity.getSupportFragmentManager() !=null)
    	{
	        if(addToBackStack)
	        {
	            // Unlike add, replace removes whatever fragments already sit in containerId before
	            // showing the new one.
	            fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
	        }
	        else
	        {
	        	Log.i(tag, "addFragmentToView - not stack");
	            fragmentManager.beginTransaction().replace(containerId, fragment).commit();
	        }
    	}
    }
    
    public void pop()
    {
    	if(activity.getSupportFragmentManager() != null)
    	{
	        // With an empty back stack there is nothing to undo, so pop then does nothing.
	        if(fragmentManager.getBackStackEntryCount()>0)
	        {
	        	fragmentManager.popBackStack();
	        }
    	}
    }
}
