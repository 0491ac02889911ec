/*
 * Shows group chat participants from a map keyed by participant address, with each row showing the
 * resource part of the address as the name, a role line for admins and owners, and the member's
 * avatar. setItems keeps the caller's LinkedHashMap and reorders it in place by resource part,
 * ignoring case. Each getCount call snapshots the map's keys into an array, and getItem and row
 * binding index into that array, so rows follow the map order at the last getCount. The row
 * checkbox is always hidden, and selectedusers is created empty here.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import chats.MemberInfo;
import chats.Role;

import general.UserFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

	public class GroupUsersAdapter extends BaseAdapter {

		private MyApplication app = null;
		private LayoutInflater inflater = null;
		private LinkedHashMap<String, MemberInfo> items = null;
		private List<Map.Entry<String, MemberInfo>> list = null;
		private String[] participants = null;
		private Bitmap bmp = null;
		private Context mycontext = null;
		private String txt_admin = null, txt_owner = null;
		public ArrayList<String> selectedusers = null;
		private UserFormatUtils userFormatUtils;

		public GroupUsersAdapter(Context context) {
			mycontext = context;
			app = (MyApplication) context.getApplicationContext();
			inflater = LayoutInflater.from(context);
			selectedusers = new ArrayList<String>();
			list = new LinkedList<Map.Entry<String, MemberInfo>>();
			userFormatUtils = UserFormatUtils.getInstance(context);

			final Resources resources = mycontext.getResources();
			txt_admin = resources.getString(R.string.admin);
			txt_owner = resources.getString(R.string.owner);
		}

		/**
		 * The map is kept by reference and sorted in place, so the caller's map is reordered too.
		 */
		public void setItems(LinkedHashMap<String, MemberInfo> items) {
			this.items = items;
			sortByComparator();
		}

		/**
		 * A LinkedHashMap keeps insertion order, so the entries are copied out, sorted, and put
		 * back into the cleared map to make its iteration order the sorted order.
		 */
		private void sortByComparator() {

			list.clear();
			list.addAll(items.entrySet());

			Collections.sort(list,comparator);

			items.clear();

			for(Map.Entry<String, MemberInfo> elem : list)
				items.put(elem.getKey(),elem.getValue());

		}

		/**
		 * Compares the text after '/' in each key, so "room@conf/amy" comes before "room@conf/Zed"
		 * because case is ignored.
		 */
		private Comparator<Map.Entry<String, MemberInfo>> comparator = new Comparator<Map.Entry<String, MemberInfo>>() {
			private String name1,name2;

			@Override
			public int compare(Map.Entry<String, MemberInfo> arg0, Map.Entry<String, MemberInfo> arg1) {

				name1 = StringUtils.parseResource(arg0.getKey());
				name2  = StringUtils.parseResource(arg1.getKey());

				return name1.compareToIgnoreCase(name2);
			}
		};

		/**
		 * Rebuilds the key snapshot used by getItem on every call; before setItems, items is null,
		 * the exception is caught and the list shows no rows.
		 */
		public int getCount() {
			try {
				participants = items.keySet().toArray(new String[items.size()]);
				return items.size();
			} catch (Exception e) {
				return 0;
			}
		}

		public String getItem(int arg0) {
			return participants[arg0];
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View converview, ViewGroup parent) {

			ViewHolder holder = null;

			if (converview == null) {
				converview = inflater.inflate(R.layout.layout_addusers, null);
				holder = new ViewHolder(converview);
			} else {
				holder = (ViewHolder) converview.getTag();
			}

			holder.bindView(position);

			return converview;
		}

		public class ViewHolder {

			protected TextView textview_name = null;
			protected ImageView imageview_image = null;
			protected CheckBox checkbox = null;
			protected String groupchatid = null;
			private SpannableStringBuilder stringBuilder = null;

			public ViewHolder() {

			}

			public ViewHolder(View view) {
				textview_name = view
						.findViewById(R.id.layout_addusers_name);
				imageview_image = view
						.findViewById(R.id.layout_addusers_icon);

				// The checkbox is hidden, so these rows show participants without offering
				// selection.
				checkbox = view.findViewById(R.id.layout_addusers_checkbox);
				checkbox.setVisibility(View.GONE);

				view.setTag(this);
			}

			protected void bindView(int position) {
				// The key comes from the snapshot made in getCount, and the member info is then
				// looked up in the map by that key.
				groupchatid = getItem(position);
				MemberInfo memberInfo = items.get(groupchatid);

				String displayname = StringUtils.parseResource(groupchatid);
				stringBuilder = new SpannableStringBuilder();

				stringBuilder.append(displayname);
				stringBuilder.setSpan(new ForegroundColorSpan(
								Color.BLACK), 0,
						displayname.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Setting the text replaces anything a reused row showed before, including a
				// previous member's role line.
				textview_name.setText(stringBuilder);


				// Admins and owners get a second line with the role label in the personal-message
				// text size and the primary dark color; other members show only their name.
				if(memberInfo.role == Role.ADMIN ||
						memberInfo.role == Role.OWNER) {


					String role = null;

					if(memberInfo.role == Role.ADMIN) {
						role = txt_admin;
					}
					else {
						role = txt_owner;
					}

					textview_name.append("\n");
					stringBuilder = new SpannableStringBuilder();
					stringBuilder.append(role);
					stringBuilder.setSpan(userFormatUtils.spn_personalmsg_size, 0, role.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mycontext,
							R.color.colorPrimaryDark)), 0, role.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					textview_name.append(stringBuilder);

				}

				// The avatar is loaded by the member's userid, and its scale type is chosen from
				// the bitmap's height.
				bmp = app.getAvatar(memberInfo.userid);
				imageview_image.setImageBitmap(bmp);
				imageview_image.setScaleType(app.getScaleType(bmp
						.getHeight()));

			}
		}

	}
