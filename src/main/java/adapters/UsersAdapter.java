/*
 * Lists users with a checkbox each and keeps the checked state in selectedusers so it survives
 * view reuse. newView inflates the row and caches its views in a ViewHolder. bindView fills the
 * name and avatar from the cursor and the memory cache, and sets the checkbox from the map.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.HashMap;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

public class UsersAdapter extends CursorAdapter{
	private MyApplication 					app								=null;
	private LayoutInflater 					inflater						=null;
	private Bitmap 							bitmap_temp						=null;
	/**
	 * Selections made elsewhere; bindView matches against the map's values, so those values must
	 * be jabber ids.
	 */
	public HashMap<String,String> 			selectedusers					=null;
	private ViewHolder 						holder_new						=null;
	private RelativeLayout 					layout_new						=null;
	private ViewHolder 						holder_bind						=null;
	public UsersAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		inflater							=LayoutInflater.from(context);
		app 								=(MyApplication) context.getApplicationContext();
		selectedusers						=new HashMap<>();
	}
	public void bindView(View view, Context context, Cursor cursor) {
		holder_bind							=(ViewHolder) view.getTag();
		holder_bind.textview_name			.setText				(cursor.getString(cursor.getColumnIndex("name")));
		// The holder keeps the id and name so click handling can read them from the row without
		// the cursor.
		holder_bind.userid					=cursor.getString		(cursor.getColumnIndex("jabberid"));
		holder_bind.name					=cursor.getString		(cursor.getColumnIndex("name"));

		bitmap_temp							=app.getBitmapFromMemCache(holder_bind.userid);
		holder_bind.imageview_image			.setImageBitmap(bitmap_temp);
		holder_bind.imageview_image			.setScaleType(app.getScaleType(bitmap_temp.getHeight()));

		// Sets the checkbox both ways because a recycled row would otherwise keep the previous
		// user's state.
		if(selectedusers.containsValue(holder_bind.userid)){
			holder_bind.checkbox.setChecked(true);
		}
		else{
			holder_bind.checkbox.setChecked(false);
		}
		
	}
	public View newView(Context context, Cursor c, ViewGroup parent) {
		layout_new							=(RelativeLayout) inflater.inflate(R.layout.layout_addusers, parent, false);
		holder_new							=new ViewHolder();
		holder_new							.textview_name		=(TextView	)	layout_new.findViewById (R.id.layout_addusers_name);
		holder_new							.imageview_image	=(ImageView	)	layout_new.findViewById (R.id.layout_addusers_icon);
		holder_new							.checkbox			=(CheckBox	)	layout_new.findViewById (R.id.layout_addusers_checkbox);
		layout_new							.setTag				(holder_new);
		return								layout_new;
	}
	public static class ViewHolder{
		public TextView 					textview_name					=null;
		public ImageView 					imageview_image					=null;
		public CheckBox 					checkbox						=null;
		public String 						userid;
		public String 						name;
	}

}
