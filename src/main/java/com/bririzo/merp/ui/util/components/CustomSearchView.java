/*
 * Provides a collapsible quick-search bar for a menu item: an AutoCompleteTextView whose dropdown
 * is refilled, for each typed constraint, with suggestion rows built from the search definition
 * that the SearchCallback's builder returns. Filtering runs in SearchAdapter's Filter. For
 * relational fields it calls nameSearch, and for text-like fields it calls loadData on
 * mResourceModel with the action domain plus the field's filter domain. It also matches named
 * filters by title. Choosing a row, or pressing the search key while the list has rows, turns that
 * SearchGroup into a SearchViewBuilder.Filter, hands it to the callback, collapses the menu item
 * and hides the keyboard. Expanding the menu item clears the text and shows the keyboard.
 */
package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.CollapsibleActionView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.search.SearchViewBuilder;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class CustomSearchView extends LinearLayout implements CollapsibleActionView, MenuItemCompat.OnActionExpandListener {
    private AutoCompleteTextView mSearchView;
    private View mClearButton;
    private View mHintLabel;
    private View mSearchHintIcon;

    private MenuItem mMenuItem;
    private SearchCallback searchCallback;

    /**
     * Model whose records are loaded as suggestions for text-like fields.
     */
    private String mResourceModel;

    /**
     * Normalised by setActionDomain; it is used as the base of a text-field query only when it is
     * a Collection, and is otherwise ignored.
     */
    private Object mActionDomain;
    /**
     * Passed unchanged as the context argument of every loadData suggestion request.
     */
    private Object actionContext;

    public CustomSearchView(Context context) {
        super(context);
        // Each constructor inflates the content, so the child views and listeners exist however
        // the view is created.
        inflateContent(context);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateContent(context);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateContent(context);
    }

    public void setActionContext(Object actionContext) {
        this.actionContext = actionContext;
    }

    private void inflateContent(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the layout directly into this LinearLayout, so findViewById below finds its
        // children.
        inflater.inflate(R.layout.menu_search, this);

        mSearchHintIcon = findViewById(R.id.hintSearchIcon);
        mSearchView = (AutoCompleteTextView) findViewById(R.id.search_input);
        mHintLabel = findViewById(R.id.qs_hint);
        mClearButton = findViewById(R.id.qs_btn_clear);

        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which hides this button again and
                // restores the hint label and icon.
                mSearchView.setText("");
            }
        });

        final SearchAdapter adapter = new SearchAdapter(context);
        mSearchView.setAdapter(adapter);

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the hint and icon and hides the clear button; any text does
                // the reverse. INVISIBLE keeps each view's space, so the layout does not jump.
                if (mSearchView.getText().length() < 1) {
                    mClearButton.setVisibility(View.INVISIBLE);
                    mHintLabel.setVisibility(View.VISIBLE);
                    mSearchHintIcon.setVisibility(View.VISIBLE);
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                    mHintLabel.setVisibility(View.INVISIBLE);
                    mSearchHintIcon.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key picks the first row of the current list. With no rows the event
                // is not consumed, so the editor's default handling still applies.
                boolean consume = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH && adapter.getCount() > 0) {
                    // If that first row yields no filter, for example a relational header,
                    // filterSelected still collapses the bar and hides the keyboard without
                    // applying anything.
                    SearchGroup item = adapter.getItem(0);
                    filterSelected(item);
                    consume = true;
                }
                return consume;
            }
        });

        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the current count are ignored rather than passed to
                // getItem, which fails for an out-of-range index.
                if (position >= adapter.getCount()) {
                    return;
                }
                SearchGroup item = adapter.getItem(position);
                filterSelected(item);
            }
        });
    }

    /**
     * The filter is applied only when both the row's filter and the callback are non-null.
     * Collapsing and hiding the keyboard happen in every case.
     */
    private void filterSelected(SearchGroup item) {
        SearchViewBuilder.Filter filter = item.createFilter();
        if (filter != null && searchCallback != null) {
            searchCallback.applyFilter(filter);
        }

        if (mMenuItem != null) {
            // Collapsing also reaches onMenuItemActionCollapse through the listener registered in
            // setMenuItem, which hides the keyboard as well.
            MenuItemCompat.collapseActionView(mMenuItem);
        }

        // Called directly as well, so the keyboard is hidden even when no menu item was set.
        hideKeyboard();
    }

    @Override
    public void onActionViewExpanded() {
        // Focus is taken first so that showSoftInput below targets the input. Clearing the text
        // and dismissing the dropdown drops suggestions left from the previous search.
        mSearchView.requestFocus();
        mSearchView.setText("");
        mSearchView.dismissDropDown();
        InputMethodManager inputManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onActionViewCollapsed() {
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides whatever soft keyboard is attached to the window that holds the search input.
        inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }

    public String getResourceModel() {
        return mResourceModel;
    }

    public void setResourceModel(String resourceModel) {
        this.mResourceModel = resourceModel;
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.mMenuItem = menuItem;
        // Routes the menu item's expand and collapse events to this view, which forwards them to
        // onActionViewExpanded and onActionViewCollapsed.
        MenuItemCompat.setOnActionExpandListener(menuItem, this);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        onActionViewExpanded();
        // Returning true lets the menu item go on to expand; the collapse handler below does the
        // same for collapsing.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        onActionViewCollapsed();
        return true;
    }

    public void setActionDomain(Object domain) {
        // Resolves the domain against two empty records before storing it, so later queries use
        // the resolved form.
        this.mActionDomain = ValueHelper.getDomain(domain, new ErpRecord(), new ErpRecord());
    }

    /**
     * One dropdown row of one of four kinds, checked in this order: a count row (count above
     * zero), a named-filter row (searchFilter set), a field header (no value), or a field value
     * row (field with value).
     */
    public static class SearchGroup {
        SearchViewBuilder.Filter searchFilter;
        SearchViewBuilder.FilterField searchField;
        CharSequence query;
        ErpIdPair value;
        Integer count;

        public SearchGroup(int count) {
            this(null, null, null, null, count);
        }

        public SearchGroup(SearchViewBuilder.Filter searchFilter, CharSequence query) {
            this(searchFilter, null, query, null, null);
        }

        public SearchGroup(SearchViewBuilder.FilterField searchField, CharSequence query) {
            this(searchField, query, null);
        }

        public SearchGroup(SearchViewBuilder.FilterField searchField, CharSequence query, ErpIdPair value) {
            this(null, searchField, query, value, null);
        }

        public SearchGroup(SearchViewBuilder.Filter searchFilter, SearchViewBuilder.FilterField searchField, CharSequence query, ErpIdPair value, Integer count) {
            this.searchFilter = searchFilter;
            this.searchField = searchField;
            this.query = query;
            this.value = value;
            this.count = count;
        }

        public boolean isCount() {
            // A null or zero count does not mark a count row.
            return count != null && count > 0;
        }

        public boolean isHeader() {
            // True for any row without a value, including count and filter rows, so callers test
            // isCount and isFilter before this.
            return value == null;
        }

        public boolean isFilter() {
            return searchFilter != null;
        }

        /**
         * Count rows and relational headers yield null, and named-filter rows return their own
         * filter. Any other field row asks its field for a filter from the chosen value or,
         * without one, from the typed query. For example, a CHAR header for "acme" calls
         * createFilter("acme"), while a MANY_2_ONE value row passes its ErpIdPair.
         */
        public SearchViewBuilder.Filter createFilter() {
            SearchViewBuilder.Filter filter = null;
            if (isCount()) {
                return null;
            }
            if (isFilter()) {
                filter = searchFilter;
            } else if (searchField != null) {
                // Non-relational field types skip the switch and build the filter from the query
                // below.
                switch (searchField.fieldDefinition.getFieldType()) {
                    case ONE_2_ONE:
                    case ONE_2_MANY:
                    case MANY_2_MANY:
                    case MANY_2_ONE:
                        // Relational headers only group the found records
                        if (isHeader()) {
                            return null;
                        }
                        break;
                }
                filter = searchField.createFilter(value == null ? query : value);
            }
            return filter;
        }
    }

    private class SearchAdapter extends ArrayAdapter<SearchGroup> {
        private final Context mContext;

        public SearchAdapter(Context context) {
            super(context, R.layout.list_item_quick_search);
            this.mContext = context;
        }

        @Override
        public boolean isEnabled(int position) {
            // Count rows and relational headers are not selectable. Text-like headers stay enabled
            // so that picking them searches by the typed text.
            SearchGroup item = getItem(position);
            if (item.isCount()) {
                return false;
            }
            if (!item.isFilter() && item.isHeader()) {
                switch (item.searchField.fieldDefinition.getFieldType()) {
                    case ONE_2_ONE:
                    case ONE_2_MANY:
                    case MANY_2_MANY:
                    case MANY_2_ONE:
                        return false;
                }
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and each branch below resets the visibility of both text
            // views so stale state from another row kind does not show.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(mContext).inflate(R.layout.list_item_quick_search, parent, false);
            }
            SearchGroup item = getItem(position);
            TextView title = (TextView) row.findViewById(R.id.group_title);
            TextView value = (TextView) row.findViewById(R.id.group_value);
            // Branch order matters because isHeader is also true for count and filter rows.
            if (item.isCount()) {
                title.setVisibility(View.GONE);
                value.setVisibility(View.VISIBLE);
                value.setText(getResources().getString(
                        R.string.format_quick_search_count, item.count));
            } else if (item.isFilter()) {
                title.setVisibility(VISIBLE);
                value.setVisibility(View.GONE);
                title.setText(getResources().getString(
                        R.string.format_quick_search_filter_title, item.searchFilter.title));
            } else if (item.isHeader()) {
                title.setVisibility(VISIBLE);
                value.setVisibility(View.GONE);
                // Relational headers show only the field title, since their value rows follow.
                // Text-like headers format the field title and query as HTML in one line.
                switch (item.searchField.fieldDefinition.getFieldType()) {
                    case ONE_2_ONE:
                    case ONE_2_MANY:
                    case MANY_2_MANY:
                    case MANY_2_ONE:
                        title.setText(item.searchField.title);
                        break;
                    case TEXT:
                    case CHAR:
                    case HTML:
                        title.setText(Html.fromHtml(getResources().getString(
                                R.string.format_quick_search_group_title, item.searchField.title, item.query)));
                        break;
                }
            } else {
                title.setVisibility(View.GONE);
                value.setVisibility(View.VISIBLE);
                // Value rows show only the value text of the ErpIdPair.
                value.setText(item.value.getValue());
            }

            return row;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built for each request. It reads the callback's builder on every
            // run, so changes to the search definition take effect on the next keystroke.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Returns null when the constraint is empty, no callback or builder is set,
                    // the builder has no dataset, or nothing was found; publishResults then
                    // empties the list.
                    SearchViewBuilder builder = null;
                    if (searchCallback != null) {
                        builder = searchCallback.getBuilder();
                    }

                    if (!ValueHelper.isEmpty(constraint) && builder != null && builder.getDataset() != null) {
                        final ErpDataService dataService = ErpService.getInstance().getDataService();
                        List<SearchGroup> result = new ArrayList<>();
                        List<SearchViewBuilder.FilterField> fields = builder.getSearchView().getFilterFields();
                        for (final SearchViewBuilder.FilterField filterField : fields) {
                            ErpField field = filterField.fieldDefinition;
                            if (field == null) {
                                continue;
                            }
                            // The callbacks below append to this same list, so their rows share
                            // one result with the header and filter rows.
                            final List<SearchGroup> groups = result;
                            // One header per field. It is added only when that field has matches
                            // (relational) or always (text-like).
                            final SearchGroup header = new SearchGroup(filterField, constraint);
                            switch (field.getFieldType()) {
                                case ONE_2_ONE:
                                case ONE_2_MANY:
                                case MANY_2_MANY:
                                case MANY_2_ONE:
                                    String relation = field.getRelation();
                                    // Looks up names in the field's related model that match the
                                    // constraint.
                                    dataService.nameSearch(constraint, relation, null, null, null,
                                            new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
                                                @Override
                                                public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> response) {
                                                    if (response.result.isEmpty()) {
                                                        return;
                                                    }
                                                    groups.add(header);
                                                    // At most 10 value rows follow the header, and any
                                                    // surplus becomes one count row: 13 matches give the
                                                    // header, 10 value rows and a count row of 3.
                                                    int groupSizeThreshold = 0;
                                                    for (ErpIdPair v : response.result) {
                                                        if (groupSizeThreshold >= 10) {
                                                            break;
                                                        }
                                                        groups.add(new SearchGroup(filterField, constraint, v));
                                                        groupSizeThreshold++;
                                                    }
                                                    int remaining = response.result.size() - groupSizeThreshold;
                                                    if (remaining > 0) {
                                                        groups.add(new SearchGroup(remaining));
                                                    }
                                                }
                                            }, false);
                                    break;
                                case TEXT:
                                case CHAR:
                                case HTML:
                                    // The header's filter is built from the typed constraint and
                                    // combined with the action domain to fetch matching records.
                                    result.add(header);
                                    SearchViewBuilder.Filter filter = header.createFilter();
                                    if (filter != null) {
                                        // The query domain is the action domain's entries followed
                                        // by the resolved filter domain's entries. Either one is
                                        // skipped when it is not a Collection.
                                        List<Object> baseDomain = new ArrayList<>();
                                        if (mActionDomain instanceof Collection) {
                                            baseDomain.addAll((Collection<?>) mActionDomain);
                                        }
                                        Object filterDomain = ValueHelper.getDomain(
                                                filter.domain, new ErpRecord(), new ErpRecord());
                                        if (filterDomain instanceof  Collection) {
                                            baseDomain.addAll((Collection<?>) filterDomain);
                                        }

                                        // Only id, name and display_name are requested, which is
                                        // enough to build an ErpIdPair for each value row.
                                        HashSet<String> recordFields = ErpRecord.fields(new String[]{"id", "name", "display_name"});
                                        ErpPageController pageController = new ErpPageController(0, 10, "");
                                        dataService.loadData(mResourceModel, recordFields, actionContext, baseDomain, pageController,
                                                new JsonResponseHandler<ErpDataResponse>() {
                                                    @Override
                                                    public void onSuccess(ErpDataResponse response) {
                                                        for (ErpRecord record : response.getResult().getRecords()) {
                                                            // Each returned record becomes a value row through
                                                            // ValueHelper.dataToErpIdPair.
                                                            groups.add(new SearchGroup(filterField, constraint, ValueHelper.dataToErpIdPair(record)));
                                                        }
                                                        // Surplus is the total length minus the records
                                                        // returned: a length of 25 with 10 records adds a
                                                        // count row of 15.
                                                        int remaining = response.getResult().getLength() - response.getResult().getRecords().size();
                                                        if (remaining > 0) {
                                                            groups.add(new SearchGroup(remaining));
                                                        }
                                                    }
                                                }, false);
                                    }
                                    break;
                            }
                        }

                        // Named filters from every group and block are also offered when their
                        // title contains the constraint, ignoring case, so "due" matches
                        // "Overdue".
                        for (SearchViewBuilder.FilterGroup group : builder.getSearchView().getFilterGroups()) {
                            for (SearchViewBuilder.FilterBlock block : group.getBlocks()) {
                                for (SearchViewBuilder.Filter filter : block.getFilters()) {
                                    if (!ValueHelper.isEmpty(filter.title) && filter.title.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                        result.add(new SearchGroup(filter, constraint));
                                    }
                                }
                            }
                        }

                        // count and values are set only for a non-empty result; an empty list
                        // falls through to return null.
                        if (!result.isEmpty()) {
                            FilterResults filterResults = new FilterResults();
                            filterResults.count = result.size();
                            filterResults.values = result;

                            return filterResults;
                        }
                    }
                    return null;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The list is always cleared first, and a null result leaves it empty. Both
                    // branches notify the adapter, so the dropdown also refreshes when it becomes
                    // empty.
                    clear();
                    if (results != null && results.values != null) {
                        for (SearchGroup v : (List<SearchGroup>) results.values) {
                            add(v);
                        }
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetChanged();
                    }
                }
            };
        }
    }

    /**
     * Supplies the search definition consulted on each filtering pass, and receives the filter
     * chosen from the dropdown.
     */
    public interface SearchCallback {
        void applyFilter(SearchViewBuilder.Filter filter);
        SearchViewBuilder getBuilder();
    }
}
