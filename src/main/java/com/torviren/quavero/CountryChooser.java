/*
 * Lets the user pick a country from a searchable list and hands it back to the caller as an
 * activity result. The activity hosts a list fragment that builds Country entries from a string
 * array, filters them as the user types, and on a tap calls returnCountry. returnCountry puts the
 * Country under the "country" extra, sets RESULT_OK and finishes. The fragment keeps its host from
 * onAttach and builds the adapter in onActivityCreated, and the search watcher filters that
 * adapter on each text change.
 */
package com.torviren.quavero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** Activity which lists the available countries and presents them in a list */
public class CountryChooser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        // This runs only on a fresh start; after recreation the fragment manager restores the
        // existing fragment, so adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new CountryChooserFragment()).commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                FragmentManager manager = getSupportFragmentManager();
                int stackHeight = manager.getBackStackEntryCount();

                // Up pops one back-stack entry when there is one; with an empty stack it finishes
                // without calling setResult, so the caller gets RESULT_CANCELED.
                if (stackHeight > 0) {
                    manager.popBackStack();
                    return true;
                } else {
                    finish();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /** Returns the chosen country to the calling activity */
    public void returnCountry(CountryChooserFragment.Country country) {
        // The caller reads the choice from the "country" extra; Country is Parcelable so it can
        // travel inside the intent.
        Intent data = new Intent();
        data.putExtra("country", country);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /** Fragment which presents the country selection in a listview */
    public static class CountryChooserFragment extends ListFragment {

        /** Allows passing the returned data to the invoking activity */
        private CountryChooser activity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast throws ClassCastException if this fragment is attached to any activity
            // other than CountryChooser.
            this.activity = (CountryChooser) activity;
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            // The field is set only in onAttach, so a click arriving before that returns nothing.
            if (activity != null) {
                // getItem reads the adapter's current, possibly filtered list, so the position
                // matches the row the user sees.
                activity.returnCountry((Country) getListAdapter().getItem(position));
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated without a parent, so the container's layout params are not
            // applied to its root.
            return inflater.inflate(R.layout.fragment_choose_country, null);
        }

        private EditText searchField;
        ArrayAdapter<Country> adapter;
        /** Hooks the search field up to the list filter */
        @Override
        public void onViewCreated(View v, Bundle savedInstanceState) {
            super.onViewCreated(v, savedInstanceState);
            searchField = (EditText)v.findViewById(R.id.countrySearch);
            searchField.addTextChangedListener(searchWatcher);
        }


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            List<Country> countryList = loadCountries();

            adapter = new ArrayAdapter<Country>(getActivity(), android.R.layout.simple_list_item_1, countryList);

            setListAdapter(adapter);
        }

        /** Builds the countries from the "name,code" entries of the supported_countries array */
        private List<Country> loadCountries() {
            String[] countries = getResources().getStringArray(R.array.supported_countries);


            List<Country> result = new ArrayList<Country>();

            for (String country : countries) {
                Country c = new Country();
                // Each entry is read as "name,code": "Germany,DE" gives name "Germany" and isoCode
                // "DE", and an entry with no comma throws on parts[1].
                String[] parts = country.split(",");
                c.isoCode = parts[1];
                c.name= parts[0];
                result.add(c);
            }

            return result;
        }

        private TextWatcher searchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ArrayAdapter filters on toString(), which gives "Germany DE", so typing "ger" or
                // "de" keeps that row, since any word of the text may match the prefix.
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        };

        /** Object which represents a single country */
        public static class Country implements Parcelable {
            /** The country name */
            public String name;
            /** The country code */
            public String isoCode;

            public Country() {
            }

            @Override
            public String toString() {
                // This text is both what the list row shows and what the search filter matches.
                return name + " " + isoCode;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The Parcel constructor reads isoCode first and then name, so both orders must
                // stay the same or the two fields come back swapped.
                dest.writeString(isoCode);
                dest.writeString(name);
            }

            protected Country(Parcel in) {
                isoCode = in.readString();
                name = in.readString();
            }

            public static final Creator<Country> CREATOR = new CountryCreator();
        }
    }
}
