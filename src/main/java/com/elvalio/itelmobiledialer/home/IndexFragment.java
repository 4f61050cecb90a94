package com.elvalio.itelmobiledialer.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.airteltalk.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A-Z plus # side index. The touch height picks a letter, and the target list scrolls to that
 * letter's first entry.
 */
public final class IndexFragment extends Fragment {

	ListView indexList; //Index ListView
	/**
	 * When listView is null, scrolling goes through layoutManager, so bindRecyclerView must be
	 * called first.
	 */
	public ListView listView = null; //Target ListView
	LinearLayoutManager layoutManager = null; //RecyclerView's LinearLayoutManager
	public Map<String, Integer> letterPositions = new HashMap<>(); //Position HashMap letter and index
	int currentIndex = -1;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View indexRoot = inflater.inflate(R.layout.index_layout, container, false);

		indexList = indexRoot.findViewById(R.id.lvIndex);
		IndexAdapter adapter = new IndexAdapter(getContext());
		indexList.setAdapter(adapter);

		// One row measured UNSPECIFIED, times 27, gives the full height of all 27 rows, which the
		// touch mapping divides up.
		View row = adapter.getView(0, null, indexList);
		row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int measuredHeight = row.getMeasuredHeight() * 27;
		final TreeMap<Double, Integer> map = new TreeMap<Double, Integer>();
		buildIndexMap(map, measuredHeight);

		indexList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				double y = event.getY();
				// Touches outside the measured height are ignored, and every touch event is
				// consumed.
				if(y > 0 && y <= measuredHeight) {
					Map.Entry<Double,Integer> entry = map.floorEntry(y); //getting entry whose key is the nearest one not greater than y
					if(entry!=null && entry.getValue()==null) {
						entry = map.lowerEntry(y); //in case of boundary
					}
					Integer integer = entry==null?null:entry.getValue(); //getting the letter index
					// Scrolls only when the letter changes, not on every move event.
					if(integer!=null && integer!=currentIndex) {
						currentIndex = integer;
						// Index 0 gives "A" and 25 gives "Z".
						String letter = Character.toString((char) (65 + currentIndex));
						if(letter.equals("[")) { //in case of # (hash), the letter position stored in map is series [
							letter = "#";
						}
						// letterPositions is filled by the owner of the target list; a letter with
						// no entry does not scroll.
						Integer position = letterPositions.get(letter); //getting that first-occurrence integer position of list item
						if(position != null) {
							if(listView==null) {
								layoutManager.scrollToPositionWithOffset(position, 0);
							}
							else {
								listView.setSelection(position);
							}
						}
					}
				}
				return true;
			}
		});

		return indexRoot;
	}

	public void bindRecyclerView(RecyclerView recyclerView) {
		layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager(); 
	}

	/**
	 * Row height uses integer division, e.g. 545 / 27 = 20. The leftover pixels at the bottom fall
	 * past the last full row.
	 */
	private static void buildIndexMap(TreeMap<Double, Integer> map, int measuredHeight) {
		//Each of the 27 index rows maps its top y to the index id (0-26, A-Z and #),
		//and the key just below the next row's top stores null

		double height = measuredHeight/27;
		double current = 0.0;
		int l = 0;
		while(current <= measuredHeight) {
			map.put(current, l);
			map.put(current + height - 0.1, null);
			current = current + height;
			l++;
		}
	}

	final class IndexAdapter extends BaseAdapter {

		private String[] letters = new String[27];
		LayoutInflater inflater;
		Context context;

		private IndexAdapter(Context context) {
			for(int i = 0; i<26; i++)
				letters[i] = Character.toString((char) (65 + i));
			letters[26] = "#";
			this.context = context;
			inflater=((Activity)context).getLayoutInflater();
		}

		@Override
		public int getCount() {
			return 27;
		}

		@Override
		public Object getItem(int position) {
			return letters[position];
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			IndexItemHolder holder = null;

			// A recycled row keeps its holder in the tag, so only the label is updated.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.index_single_item, parent, false);
				holder = new IndexItemHolder();
				holder.label= convertView.findViewById(R.id.tvPhoneBookIndex);
				convertView.setTag(holder);
			}
			else
			{
				holder=(IndexItemHolder) convertView.getTag();
			}
			holder.label.setText(letters[position]);
			return convertView;
		}

		final class IndexItemHolder
		{
			TextView label;
		}
	}

}
