/*
 * Turns a dataset's search-view XML template into an in-memory model of filter groups, blocks,
 * filters and searchable fields, and can append a group of user-defined filters built from
 * records. builderFromTemplate prepends an XML declaration to the dataset's arch string, parses it
 * through SearchXmlParser.parse, then the private constructor stores the resulting SearchView and
 * adds the custom group. Filters live in FilterBlocks inside FilterGroups, and blocks are told
 * apart only by id and field name. FilterField.createFilter turns one search value into a Filter
 * with a JSON domain, and the lookup methods walk the model in order and return the first match or
 * null.
 */
package com.bririzo.merp.ui.util.search;

import android.content.Context;
import android.util.Xml;

import com.google.gson.Gson;
import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.GsonHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParser;

public class SearchViewBuilder implements Serializable {

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    /**
     * Kept only so getDataset can hand it back, for example to callers that need the dataset's
     * field definitions.
     */
    private final ErpDataset mDataset;

    /**
     * One selectable filter with a title, a domain string and an optional context. A blockId of -1
     * means it is not tied to a numbered block, and FilterGroup.addFilter then groups it by
     * fieldName instead.
     */
    public static class Filter implements Serializable {
        public String name;
        public String title;
        public String domain;
        private HashMap<String, Object> mModifiers;
        private String mContext;
        private String mIcon;
        private String mHelp;
        private boolean isHeader = false;
        private boolean isChecked = false;
        private boolean mDefault;
        /**
         * -1 until the parser or a caller assigns a block number; FilterGroup.addFilter relies on
         * negative meaning "no numbered block".
         */
        private int blockId = -1;
        public String fieldName;
        public ErpField fieldDefinition;

        public int getBlockId() {
            return blockId;
        }

        public void setBlockId(int blockId) {
            this.blockId = blockId;
        }

        public boolean isHeader() {
            return isHeader;
        }
        public void setHeader(boolean isHeader) {
            this.isHeader = isHeader;
        }
        public boolean isChecked() {
            return isChecked;
        }
        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }
        public void setHelp(String helpAttr) {
            mHelp = helpAttr;
        }
        public String getHelp() {
            return mHelp;
        }
        public void setIcon(String iconAttr) {
            mIcon = iconAttr;
        }
        public String getIcon() {
            return mIcon;
        }
        public void setContext(String contextAttr) {
            this.mContext = contextAttr;
        }
        public String getContext() {
            return mContext;
        }
        public void setModifiers(HashMap<String, Object> map){
            this.mModifiers = map;
        }
        public HashMap<String, Object> getModifiers() {
            return mModifiers;
        }
        @Override
        public String toString() {
           return "Filter: " + title + " domain: " + domain + " context: " + mContext;
        }
        @Override
        public boolean equals(Object o) {
            // Two filters are equal when blockId, name, title, domain and fieldName all match;
            // context, icon, help, modifiers and the flags are ignored.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Filter filter = (Filter) o;

            if (blockId != filter.blockId) return false;
            if (name != null ? !name.equals(filter.name) : filter.name != null) return false;
            // Unlike the other fields, title is compared without a null guard, so this side's
            // title must be set before equals is used.
            if (!title.equals(filter.title)) return false;
            if (domain != null ? !domain.equals(filter.domain) : filter.domain != null) return false;
            return !(fieldName != null ? !fieldName.equals(filter.fieldName) : filter.fieldName != null);

        }

        @Override
        public int hashCode() {
            // Hashes only name, blockId and fieldName, a subset of what equals compares, so equal
            // filters always get equal hash codes.
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + blockId;
            result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
            return result;
        }

        public void setDefault(boolean isDefault) {
            this.mDefault = isDefault;
        }
        public boolean isDefault() {
            return mDefault;
        }
    }

    /**
     * A searchable field declared in the template; the parser only keeps fields the dataset
     * defines, so fieldDefinition is set for those. filterDomain is the raw domain template in
     * which the text self stands for the searched value.
     */
    public static class FilterField implements Serializable {
        public String name;
        public String title;
        public String modifiers;
        public String filterDomain;
        public ErpField fieldDefinition;
        /**
         * Builds a Filter for one search value, choosing the domain by field type. fieldDefinition
         * and value must be non-null, since both are dereferenced, and types other than the eight
         * listed give null, which callers must handle.
         */
        public Filter createFilter(Object value) {

            Filter result = new Filter();
            result.fieldName = name;
            result.fieldDefinition = fieldDefinition;
            switch (fieldDefinition.getFieldType()) {
                case TEXT:
                case CHAR:
                case HTML:
                case BOOLEAN:
                    // Text-like fields first get a title of the form "Title: value", which is
                    // replaced below when the value is an id pair.
                    result.title = title +  ": " + value.toString();
                    if (value instanceof ErpIdPair) {
                        Gson gson = GsonHelper.getGson();
                        ErpIdPair idPair = (ErpIdPair) value;
                        // An id pair is matched by record id, not by text, and its display value
                        // goes into the title.
                        result.domain = gson.toJson(OEDomain.create(OEDomain.eq("id", idPair.getKey())));
                        result.title = title +  ": " + idPair.getValue();
                    } else if (!ValueHelper.isEmpty(filterDomain)) {
                        // replaceAll treats self as a pattern and replaces every occurrence. The
                        // value is JSON-encoded so it lands quoted, and quoteReplacement keeps any
                        // $ or backslash in it literal instead of being read as a group reference.
                        result.domain = filterDomain.replaceAll("self",
                                Matcher.quoteReplacement(GsonHelper.getGson().toJson(value.toString())));
                    } else {
                        // Without a filter_domain the default is a case-insensitive match of the
                        // typed text on this field, e.g. name partner and value Acme give an ilike
                        // domain on partner for Acme.
                        result.domain = GsonHelper.getGson().toJson(OEDomain.create(OEDomain.iLike(name, value.toString())));
                    }
                    return result;
                case MANY_2_MANY:
                case MANY_2_ONE:
                case ONE_2_ONE:
                case ONE_2_MANY:
                    result.title = title;
                    if (value instanceof ErpIdPair) {
                        ErpIdPair idPair = (ErpIdPair) value;
                        // For relational fields only the pair's key goes into the domain; its
                        // display value is used for the title.
                        value = idPair.getKey();
                        result.title = title +  ": " + idPair.getValue();
                    }
                    if (!ValueHelper.isEmpty(filterDomain)) {
                        // Here the value is inserted through ValueHelper.dataToString without JSON
                        // quoting, unlike the text branch above.
                        result.domain = filterDomain.replaceAll("self", ValueHelper.dataToString(value));
                    } else {
                        result.domain = GsonHelper.getGson().toJson(OEDomain.create(OEDomain.eq(name, value)));
                    }
                    return result;
                // Any other field type, such as dates or numbers if the enum has them, yields no
                // filter.
                default:
                    return null;
            }
        }
    }

    private SearchViewBuilder(Context context, ErpDataset dataset, SearchView searchView,
                              ArrayList<ErpRecord> customFilterRecords) {
        mDataset = dataset;
        // mSearchView must be assigned before initCustomFilterGroup runs, because that method
        // reads and extends it.
        mSearchView = searchView;

        initCustomFilterGroup(context, customFilterRecords);
    }

    /**
     * Parses the template and builds the model in one call; any parse or I/O failure is rethrown
     * wrapped in a RuntimeException, so callers get no checked exception.
     */
    public static SearchViewBuilder builderFromTemplate(Context context,
                                                        ErpDataset dataset, ArrayList<ErpRecord> customFilterRecords) {

        try {

            // add header to the template temporary, to fully consist with xml format
            String xmlData = XML_HEADER + dataset.getArch();
            XmlPullParser parser = Xml.newPullParser();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlData.getBytes());
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // A null encoding lets the parser take the encoding from the declaration prepended
            // above.
            parser.setInput(inputStream, null);
            // Moves to the root start tag, which parse then requires to be search.
            parser.nextTag();

            SearchView searchView = SearchXmlParser.parse(parser, dataset);
            return new SearchViewBuilder(context, dataset, searchView, customFilterRecords);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Searches every group, block and filter in list order and returns the first filter whose name
     * matches, or null. filterName must be non-null; custom filters never match because their name
     * is never set.
     */
    public Filter getFilterByName(String filterName) {

        for (FilterGroup group : getSearchView().getFilterGroups()) {
            for (FilterBlock block : group.getBlocks()) {

                for (Filter filter : block.getFilters()) {
                    if (filterName.equals(filter.name)) {
                        return filter;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Linear search over the parsed fields; returns the first with this name or null, and
     * filterName must be non-null.
     */
    public FilterField getFilterFieldByName(String filterName) {

        for (FilterField filterField : getSearchView().getFilterFields()) {
            if (filterName.equals(filterField.name)) {
                return filterField;
            }
        }
        return null;
    }
    /**
     * Root of the model. The getters return the live lists, which the parser and
     * initCustomFilterGroup add to directly.
     */
    public static class SearchView implements Serializable {
        private String mName;
        private ArrayList<FilterGroup> mFilterGroups = new ArrayList<>();
        private ArrayList<FilterField> mFilterFields = new ArrayList<>();

        public void setName(String name) {
            this.mName = name;
        }
        public String getName() {
            return this.mName;
        }
        public ArrayList<FilterGroup> getFilterGroups() {
            return mFilterGroups;
        }
        @Override
        public String toString() {
            return "SearchView: " + mName + " filter groups: " + mFilterGroups;
        }

        public List<FilterField> getFilterFields() {
            return mFilterFields;
        }
    }

    public static class FilterGroup implements Serializable {
        private String mTitle;
        private List<FilterBlock> mBlocks = new ArrayList<>();

        public void setTitle(String title) {
            mTitle = title;
        }
        public String getTitle() {
            return mTitle;
        }

        /**
         * Returns a new flattened list in block order, so changing it does not change the group.
         */
        public List<Filter> getFilters() {
            List<Filter> filters = new ArrayList<>();
            for (FilterBlock block : mBlocks) {
                filters.addAll(block.getFilters());
            }
            return filters;
        }

        public List<FilterBlock> getBlocks() {
            return mBlocks;
        }

        public int getBlockCount() {
            return mBlocks.size();
        }

        /**
         * Matching goes through FilterBlock.equals, which compares id and fieldName; the probe has
         * a null fieldName, so only a block with this id and no fieldName is found.
         */
        public FilterBlock getBlock(int id) {
            if (mBlocks.contains(new FilterBlock(id))) {
                return mBlocks.get(mBlocks.indexOf((new FilterBlock(id))));
            }
            return null;
        }

        public void addBlock(FilterBlock block) {
            mBlocks.add(block);
        }

        @Override
        public String toString() {
            return "Group: " + mTitle + " Filters: " + getFilters();
        }

        /**
         * A filter with a block number joins that block, which is created on first use. Otherwise
         * it joins the first unnumbered block for the same fieldName, or a new one; e.g. two
         * blockId -1 filters on state share one block, while a third on user_id gets its own.
         */
        public void addFilter(Filter filter) {
            if (filter.blockId >= 0) {
                FilterBlock block = getBlock(filter.blockId);

                if (block == null) {
                    block = new FilterBlock(filter.blockId);
                    addBlock(block);
                }
                block.addFilter(filter);
            } else {
                for (FilterBlock block : mBlocks) {
                    if (block.id < 0 && block.fieldName != null && block.fieldName.equals(filter.fieldName)) {
                        block.addFilter(filter);
                        return;
                    }
                }
                FilterBlock block = new FilterBlock(-1);
                block.fieldName = filter.fieldName;
                block.addFilter(filter);
                addBlock(block);
            }
        }
    }

    /**
     * Equality and hash use only id and fieldName, never the contained filters, so an empty probe
     * block can stand in for a real one in contains and indexOf.
     */
    public static class FilterBlock implements Serializable {
        public int id = -1;
        public String fieldName = null;
        private List<Filter> mFilters = new ArrayList<>();

        public FilterBlock(int id) {
            this.id = id;
        }
        public List<Filter> getFilters() {
            return mFilters;
        }
        public void addFilter(Filter filter) {
            mFilters.add(filter);
        }
        @Override
        public String toString() {
            return  " Filters: " + mFilters;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FilterBlock that = (FilterBlock) o;

            return id == that.id && !(fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null);

        }

        @Override
        public int hashCode() {
            int result = id;
            result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
            return result;
        }
    }

    public SearchView getSearchView() {
        return mSearchView;
    }

    private final SearchView mSearchView;
    /**
     * Appends a custom-filters group holding one block with a filter for each record that has a
     * name. Nothing is added when the record list is empty.
     */
    private void initCustomFilterGroup(Context context, ArrayList<ErpRecord> customFilterRecords) {

        if (ValueHelper.isEmpty(customFilterRecords)) {
            return;
        }

        FilterGroup customGroup = new FilterGroup();
        int filterBlockId = 0;

        for (FilterGroup group : mSearchView.getFilterGroups()) {
            filterBlockId += group.getBlockCount();
        }

        FilterBlock block = new FilterBlock(filterBlockId);

        customGroup.setTitle(context.getString(R.string.label_custom_filters));
        // The group is registered before it is filled, so it is still added, with one empty block,
        // if every record lacks a name.
        mSearchView.getFilterGroups().add(customGroup);

        for (ErpRecord customFilter : customFilterRecords) {
            String title = customFilter.getStringValue("name");

            if (ValueHelper.isEmpty(title)) {
                continue;
            }
            Filter filter = new Filter();
            filter.title = customFilter.getStringValue("name");
            filter.domain = customFilter.getStringValue("domain");
            filter.setContext(customFilter.getStringValue("context"));
            filter.setDefault(customFilter.getBooleanValue("is_default"));
            // Filters go straight into the block, so their own blockId stays -1 and name stays
            // null.
            block.addFilter(filter);
        }
        customGroup.addBlock(block);
    }

    @Override
    public String toString() {
        return "SearchViewBuilder: " + mSearchView;
    }

    public ErpDataset getDataset() {
        return mDataset;
    }
}
