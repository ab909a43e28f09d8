package com.galsario.aluma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.galsario.aluma.R;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Email auto-completion adapter.
 * Implemented as {@link ArrayAdapter}. Once the user's input contains "@", the {@link Filter} part suggests
 * every known domain that starts with the typed domain part, prefixed with the typed name part.
 * For instance, with "@example.com" among the known domains, the input "name@ex" suggests "name@example.com".
 */
public class EmailSuggestionsAdapter extends ArrayAdapter<String> {

    /**
     * The list passed to super. getView reads it, so it shows what clear() and add() leave in the
     * adapter.
     */
    private List<String> items;

    /**
     * A private copy of the initial domains. Matching always runs against it, so earlier filtering
     * never shrinks the set searched.
     */
    private List<String> itemsAll;

    /**
     * Replaced with a new list on every pass and handed out as FilterResults.values.
     */
    private List<String> suggestions;

    private int viewResourceId;

    public EmailSuggestionsAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        this.items = items;
        this.itemsAll = new ArrayList<>();
        this.itemsAll.addAll(items);
        this.suggestions = new ArrayList<>();
        this.viewResourceId = resource;
    }

    public EmailSuggestionsAdapter(Context context) {
        // The entries of R.array.emails must begin with "@" to match, because the typed domain
        // part keeps its "@".
        this(context, android.R.layout.simple_dropdown_item_1line, getDefaultEmailSuggestions(context));
    }

    private static List<String> getDefaultEmailSuggestions(Context context) {
        return Lists.newArrayList(context.getResources().getStringArray(R.array.emails));
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(viewResourceId, null);
        }

        String item = items.get(index);
        if(item != null){
            TextView textView = (TextView) convertView;
            if(textView != null){
                textView.setText(item);
            }
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    private Filter nameFilter = new Filter() {
        // This is used when selecting one of the autocompletion entries.
        @Override
        public String convertResultToString(Object resultValue) {
            return (String) resultValue;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if(constraint != null) {
                String userEmailInput = constraint.toString();
                Timber.d("User's input: %s", userEmailInput);
                if (userEmailInput.contains("@")) {
                    // Everything from the first "@" on. "name@ex" gives "@ex", and "a@b@c" gives
                    // "@b@c".
                    String userDomainInput = userEmailInput.substring(userEmailInput.indexOf("@"));
                    Timber.d("User's input @domain: %s", userDomainInput);
                    String userEmailName = "";
                    try {
                        userEmailName = userEmailInput.substring(0, userEmailInput.indexOf("@"));
                    } catch (Exception ignored) {}
                    Timber.d("User's email name: %s", userEmailName);

                    // Start a new list so earlier filtered suggestions being published stay intact
                    suggestions = new ArrayList<>();
                    for (String email : itemsAll) {
                        // Compare with the domain part of user's email input (e.g. @g)
                        if (email.toLowerCase().startsWith(userDomainInput.toLowerCase())) {
                            suggestions.add(userEmailName + email);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                }
            }
            // Null input, or input without "@", yields count 0.
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence userInput, FilterResults results) {
            List<String> results_list = (List<String>) results.values;
            // With no matches, the shown list is left as it was, so older suggestions stay.
            if (results.count > 0) {
                clear();
                for (String resultList: results_list) {
                    add(resultList);
                }
                notifyDataSetChanged();
            }
        }
    };
}
