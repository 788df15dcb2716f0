/*
 * Shows an expandable list of help entries built from three parallel arrays indexed by group
 * position. Entries with an asset page expand into a single WebView child. The two entries with an
 * empty file have no children and act as actions when expanded: one composes a support email
 * carrying app and device details, the other opens the app's store listing. Expanding any group
 * collapses all the others. Slide transitions are applied on entry and on back.
 */
package com.britemex.dakota.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Locale;

public class AboutActivity extends BriteMexActivity<Integer, IFragment> {
	private static Logger logger = Logger.getLogger(AboutActivity.class);
	
	private ExpandableListAdapter expandableListAdapter;
	private ExpandableListView expandableListView;
	
	/**
	 * Index i of titles, files and icons describes the same row, so all three arrays must keep the
	 * same length and order; getGroupCount counts rows by titles alone.
	 */
	String titles[] = { "About", "FAQ", "Legal", "Licences", "Email Support", "Rate Us"};
	/**
	 * An empty string marks an action row with no page, for which getChildrenCount reports no
	 * child.
	 */
	String files[] = {"file:///android_asset/about.html", "file:///android_asset/faq.html","file:///android_asset/legal.html", "file:///android_asset/licences.html", "", ""};
	int icons[] = {R.drawable.ic_action_info, R.drawable.ic_action_help, R.drawable.ic_action_document, R.drawable.ic_action_document, R.drawable.ic_action_mail, R.drawable.ic_action_star_10};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the slide-in animation applies on opening; onBackPressed
		// uses the reverse pair.
		overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
		
		super.onCreate(savedInstanceState);
		// The layout is inflated into the base class's content pane instead of replacing the whole
		// content view.
		getLayoutInflater().inflate(R.layout.about, getContentPane()); 
		
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		getActBar().setDisplayHomeAsUpEnabled(true);
	
		
		
		
		expandableListAdapter = new ExpandableListAdapter(getCtx());
		expandableListView.setAdapter(expandableListAdapter);
		
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
	        @Override
	        public void onGroupExpand(int groupPosition) {
	        	logger.debug("Item Expand "+groupPosition);
	            // Expanding a group is what triggers the email and rating actions.
	            myOnGroupExpand(groupPosition);
	            
	        }
	    });
		
		
	}
	
	@Override
	protected boolean isDrawerEnabled() {
		// This screen shows no navigation drawer.
		return false; 
	}
	
	@Override
	protected IFragment createFragment(Integer key) {
		// No fragments are created; all content comes from the inflated layout.
		return null; 
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);

	}
	
	
	public void myOnGroupExpand(int groupPosition) {
		// Collapses every group except the one just expanded, so at most one entry is open at a
		// time.
		int len = expandableListAdapter.getGroupCount();
	    for (int i = 0; i < len; i++) {
	        if (i != groupPosition) {
	        	expandableListView.collapseGroup(i);
	        }
	    } 
	    
	    // Rows are dispatched by their title text, so renaming an entry in titles requires the
	    // same change here.
	    if (titles[groupPosition].equals("Email Support")) {
	    	
	    	
	    	// Fallback shown in the subject and body when the package lookup fails.
	    	String version = "Unknown Version";
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				logger.error("Exception", e);
			}
	    	
	    	String emailBody = ""; 
	    	// The leading blank lines leave room above the diagnostic block for the user's own
	    	// message.
	    	emailBody += "\n\n\n\n\nBritemex Training v["+version+"]\n";
        	
        	emailBody += "Android\n";  
        	emailBody += "Device: "+Build.MANUFACTURER + " "+Build.MODEL+"\n";
        	emailBody += "Android Version: " + Build.VERSION.CODENAME + " " + Build.VERSION.SDK_INT + "\n";
        	emailBody += "Language: " + Locale.getDefault().getDisplayLanguage() +"\n";
    		emailBody += "User: "+UserAction.get().getOwnUserName()+"\n";
        	
        	
	    	// Subject and body are percent-encoded with Uri.encode so spaces and newlines survive
	    	// inside the mailto URI.
	    	String uriText = "mailto:support@helpdesk.example" +
					"?subject=" + Uri.encode("Britemex Training App " + version) +
					"&body=" + Uri.encode(emailBody);
			Uri uri = Uri.parse(uriText);

			// ACTION_SENDTO with mailto data limits the chooser to email apps, and the chooser is
			// shown even when one app is set as the default.
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			sendIntent.setData(uri);
			startActivity(Intent.createChooser(sendIntent, "Send email"));
	    } else
	    if (titles[groupPosition].equals("Rate Us")) {
	    	String packageName = getApplicationContext().getPackageName();
	    	Intent i=new Intent(Intent.ACTION_VIEW);
	    	// The store URL is built from this app's own package name.
	    	Uri u=Uri.parse("http://play.google.com/store/apps/details?id="+packageName);
	    	i.setData(u);
			try {
		    	startActivity(i);
			} catch (ActivityNotFoundException e) {
				Crouton.makeText(this, "No suitable application found", Style.ALERT).show();
			}
	    	
	    }
	    
	} 
	
	/**
	 * Reads the outer activity's arrays directly; each group has at most one child view.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter {
		private Context _context;
		public ExpandableListAdapter(Context context) {
			_context = context;
		}

	  	@Override
		public Object getChild(int groupPosition, int childPosititon) {
			return null;
		}
	
	
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
	
	
		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
	
			final String child = (String) getChild(groupPosition, childPosition);
	 
			if (convertView == null) {
				getLayoutInflater();
				// A new WebView is created only when there is no view to recycle, with UTF-8 as
				// the default encoding for the asset pages.
				WebView wv = new WebView(getCtx());
				wv.getSettings().setDefaultTextEncodingName("UTF-8");
				convertView = wv;
			}
			
			// Loads the group's asset page; rows with an empty file hide the view, and
			// getChildrenCount already reports no child for them.
			if (!files[groupPosition].equals("")) {
				WebView wv = (WebView) convertView;
				wv.loadUrl(files[groupPosition]);
			} else {
				convertView.setVisibility(View.GONE); 
			}
			
			
			return convertView;
		}
	
		@Override
		public int getChildrenCount(int groupPosition) {
			// For example, group 0 (About) has one child, while group 4 (Email Support) has none,
			// so expanding it shows nothing beneath it.
			return files[groupPosition].equals("") ? 0 : 1;
		}
	
		@Override
		public Object getGroup(int groupPosition) {
			return titles[groupPosition];
		}
	
		@Override
		public int getGroupCount() {
			return titles.length;
		}
	
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
	
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			String group = (String) getGroup(groupPosition);
			
			if (convertView == null) { 
	            LayoutInflater li = (LayoutInflater) _context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Only new rows are inflated; recycled rows keep their layout and get their title
	            // and icon rebound below.
	            convertView = li.inflate(R.layout.about_item, null);
	        }
			
			((TextView) convertView.findViewById(R.id.textTitle)).setText(""+titles[groupPosition]);
			((TextView) convertView.findViewById(R.id.textTitle)).setCompoundDrawablesWithIntrinsicBounds(0, 0, icons[groupPosition], 0);

			return convertView;
		}
	
		@Override
		public boolean hasStableIds() {
			// IDs are the positions themselves and are reported as unstable.
			return false;
		}
	
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

}
