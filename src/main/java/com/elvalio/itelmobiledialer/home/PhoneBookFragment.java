package com.elvalio.itelmobiledialer.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airteltalk.R;

/**
 * The contacts tab of the home pager. It holds the list of contacts who use the app
 * (AppContactsFragment, which brings its own letter index).
 */
public final class PhoneBookFragment extends Fragment {

	public static Fragment newInstance() {
		return new PhoneBookFragment();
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
}
