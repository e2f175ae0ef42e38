/*
 * Lists the filters of a search view in a dialog, checks those present in the active filter group,
 * and reports a tapped filter to a listener. newInstance puts the builder and the active group
 * into the fragment arguments, and onCreate reads them back. onActivityCreated then flattens the
 * filter groups into one list with optional header rows and binds it to FilterAdapter. Tapping a
 * filter calls filterSelected with deselect false and closes the dialog; if there are no filters,
 * a toast is shown and the dialog closes at once.
 */
package com.bririzo.merp.ui.util.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.search.SearchViewBuilder;
import com.bririzo.merp.ui.util.search.SearchViewBuilder.Filter;
import com.bririzo.merp.ui.util.search.SearchViewBuilder.FilterGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewFilterDialogFragment extends DialogFragment {

    private static final String EXTRA_SEARCH_VIEW_BUILDER = "EXTRA_SEARCH_VIEW_BUILDER";
    private static final String EXTRA_ACTIVE_FILTER = "EXTRA_ACTIVE_FILTER";
    public static final String FRAGMENT_TAG = "ViewFilterDialogFragment.FRAGMENT_TAG";

    private ListView mListView;
    private SearchViewBuilder mBuilder;
    private FilterSelectListener mListener;
    private FilterAdapter adapter;
    /**
     * Replaced in onCreate by the group passed to newInstance.
     */
    private FilterGroup mActiveFilters = new FilterGroup();

    /**
     * Both objects are stored as Serializable arguments, so they survive recreation of the
     * fragment.
     */
    public static ViewFilterDialogFragment newInstance(SearchViewBuilder b, FilterGroup active) {
        ViewFilterDialogFragment fragment = new ViewFilterDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(EXTRA_SEARCH_VIEW_BUILDER, b);
        arguments.putSerializable(EXTRA_ACTIVE_FILTER, active);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_view_filter_dialog, container, false);
        mListView = (ListView) root.findViewById(R.id.fd_list);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mBuilder = (SearchViewBuilder) getArguments().getSerializable(EXTRA_SEARCH_VIEW_BUILDER);
        this.mActiveFilters = (FilterGroup) getArguments().getSerializable(EXTRA_ACTIVE_FILTER);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListView();
    }

    /**
     * Returns early when the fragment is not attached to an activity.
     */
    private void initListView() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        final Dialog dialog = getDialog();
        if(dialog != null){
            dialog.setTitle(mBuilder.getSearchView().getName());
        }

        ArrayList<FilterGroup> filterGroups = mBuilder.getSearchView().getFilterGroups();
        List<Filter> active = mActiveFilters.getFilters();
        ArrayList<Filter> flatFilters = new ArrayList<>();
        for(int i = 0; i < filterGroups.size(); i ++){
            FilterGroup group = filterGroups.get(i);
            // The first group never gets a header, and later groups get one only if they have a
            // title; for example, groups titled "", "Status" and "" produce a single header before
            // the second group.
            if(i != 0){
                if(!TextUtils.isEmpty(group.getTitle())){
                    Filter header = new Filter();
                    header.title = group.getTitle();
                    header.setHeader(true);
                    flatFilters.add(header);
                }
            }
            for(Filter filter : group.getFilters()){
                // A matched filter is removed from the list returned by getFilters, so after the
                // loop that list holds only active filters that belong to no group.
                if(active.contains(filter)){
                    filter.setChecked(true);
                    active.remove(filter);
                }else{
                    filter.setChecked(false);
                }
                flatFilters.add(filter);
            }
        }
        // These leftover active filters are appended at the end, checked, so they can still be
        // seen.
        for(Filter filter : active){
            filter.setChecked(true);
            flatFilters.add(filter);
        }
        // The dialog is dismissed with state loss allowed, because this runs during creation and
        // may come after state has been saved.
        if (flatFilters.isEmpty()) {
            Toast.makeText(activity, "No filters found", Toast.LENGTH_LONG).show();
            // No point to show dialog, so dismiss it
            dismissAllowingStateLoss();
        } else {
            this.adapter = new FilterAdapter(activity, flatFilters);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(createItemClickListener());
        }
    }

    private AdapterView.OnItemClickListener createItemClickListener(){
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows never reach this point because the adapter disables them. Without a
                // listener a tap does nothing, and the dialog stays open.
                Filter filter = (Filter) mListView.getItemAtPosition(position);
                if(mListener != null){
                    mListener.filterSelected(filter, false);
                    dismissAllowingStateLoss();
                }
            }
        };
    }

    public void setListener(FilterSelectListener listener) {
        this.mListener = listener;
    }

    public interface FilterSelectListener{
        void filterSelected(Filter filter, boolean deselect);
    }

    /**
     * Adapter over the flattened list, where header rows and filter rows share one item layout.
     */
    private class FilterAdapter extends BaseAdapter {

        private final Context mContext;
        private final ArrayList<Filter> mFlatFilters;


        private FilterAdapter(Context context, ArrayList<Filter> filters){
            this.mContext = context;
            this.mFlatFilters = filters;
        }
        @Override
        public int getCount() {
            return mFlatFilters.size();
        }

        @Override
        public Filter getItem(int i) {
            return mFlatFilters.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling header rows keeps them from being clicked or reported as filters.
            return !getItem(position).isHeader();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled, so each branch sets the text size, check visibility and color
            // again rather than keeping values from a previous row.
            View root = view;
            if(root == null){
                root = LayoutInflater.from(mContext).inflate(R.layout.list_item_filter, viewGroup, false);
            }
            Filter item = getItem(i);
            TextView title = (TextView) root.findViewById(R.id.title);
            ImageView checked = (ImageView) root.findViewById(R.id.iv_checked);
            title.setText(item.title);

            if(item.isHeader()){
                title.setTextSize(20);
                checked.setVisibility(View.INVISIBLE);
                title.setTextColor(getResources().getColor(R.color.holo_blue_light));
            } else {
                title.setTypeface(null, Typeface.NORMAL);
                title.setTextSize(18);
                if(item.isChecked()){
                    checked.setVisibility(View.VISIBLE);
                } else {
                    checked.setVisibility(View.INVISIBLE);
                }
                title.setTextColor(getResources().getColor(R.color.bririzo_medium_blue));
            }

            return root;
        }
    }
}
