package com.elvalio.itelmobiledialer.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.interfaces.ContactAddListener;
import com.elvalio.itelmobiledialer.interfaces.SearchQueryListener;

/**
 * The contacts tab of the home pager. It holds the list of contacts who use the app
 * (AppContactsFragment, which brings its own letter index). Its menu forwards "add contact" to the
 * list and swaps the list for the favourites multi-select or the contacts delete screen; choosing
 * the same item again brings the list back. The home screen's search text goes on to the list.
 */
public final class PhoneBookFragment extends Fragment implements SearchQueryListener {

	public static Fragment newInstance() {
		return new PhoneBookFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_phone_book, container, false);
		// A restored fragment manager already holds the list, so it is added only once.
		if (getChildFragmentManager().findFragmentById(R.id.phoneBookContainer) == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.phoneBookContainer, new AppContactsFragment())
					.commit();
		}
		return rootView;
	}

	@Override
	public void setQuery(String query) {
		Fragment current = getChildFragmentManager().findFragmentById(R.id.phoneBookContainer);
		if (current instanceof SearchQueryListener) {
			((SearchQueryListener) current).setQuery(query);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_phone_book, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment current = getChildFragmentManager().findFragmentById(R.id.phoneBookContainer);
		Fragment next;
		if (item.getItemId() == R.id.menu_add) {
			if (current instanceof ContactAddListener) {
				((ContactAddListener) current).startAddContact();
			}
			return true;
		} else if (item.getItemId() == R.id.menu_remove_favourites) {
			next = new ContactMultiSelectFragment();
		} else if (item.getItemId() == R.id.menu_delete_contacts) {
			next = new ContactDeleteFragment();
		} else {
			return super.onOptionsItemSelected(item);
		}
		if (current != null && current.getClass() == next.getClass()) {
			next = new AppContactsFragment();
		}
		getChildFragmentManager().beginTransaction().replace(R.id.phoneBookContainer, next).commit();
		return true;
	}
}
