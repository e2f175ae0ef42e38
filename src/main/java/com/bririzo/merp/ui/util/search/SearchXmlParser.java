/*
 * Reads a search template with a pull parser into a SearchView in a single pass, counting element
 * depth so it stops at the root's end tag. Filters with a string attribute collect into a current
 * block; separator and group tags close that block into the current group and advance one block id
 * shared by the whole view. Field tags become FilterFields when the dataset defines the field. A
 * default group titled after the view is registered first, while nested groups sit on a stack and
 * are registered only at their end tag if they hold filters and their title lacks "Group By".
 */
package com.bririzo.merp.ui.util.search;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.util.GsonHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchXmlParser {

    /**
     * Shared formatter used to put today's date into domains in yyyy-MM-dd form.
     */
    private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    public static final String FILTER_TAG = "filter";
    public static final String SEPARATOR_TAG = "separator";
    public static final String GROUP_TAG = "group";
    public static final String FIELD_TAG = "field";


    /**
     * The parser must be positioned on a search start tag, otherwise require throws; it is left on
     * that tag's matching end tag.
     */
    protected static SearchViewBuilder.SearchView parse(XmlPullParser parser,
                                                        ErpDataset dataset) throws IOException, XmlPullParserException {

        SearchViewBuilder.SearchView searchView = new SearchViewBuilder.SearchView();
        Gson gson = GsonHelper.getGson();

        parser.require(XmlPullParser.START_TAG, null, "search");
        searchView.setName(parser.getAttributeValue(null, "string"));
        int tag;
        // Starts at 1 for the root; each start tag adds one and each end tag subtracts one, so the
        // loop ends at the root's closing tag.
        int depth = 1;

        SearchViewBuilder.FilterGroup defaultGroup = new SearchViewBuilder.FilterGroup();
        defaultGroup.setTitle(searchView.getName());
        searchView.getFilterGroups().add(defaultGroup);
        LinkedList<SearchViewBuilder.FilterGroup> groupStack = new LinkedList<>();
        groupStack.add(defaultGroup);
        SearchViewBuilder.FilterGroup currentGroup = defaultGroup;
        // Block ids are counted across all groups rather than per group, and each filter records
        // the id of the block it joins so FilterGroup.getBlock can find it.
        int currentBlockId = 0;
        SearchViewBuilder.FilterBlock currentBlock = null;

        while (depth != 0) {
            tag = parser.next();
            switch (tag) {
                case XmlPullParser.START_TAG:

                    depth++;
                    // Filters without a string attribute are skipped, though their depth is still
                    // counted.
                    if (FILTER_TAG.equals(parser.getName()) && !TextUtils.isEmpty(parser.getAttributeValue(null, "string"))) {

                        SearchViewBuilder.Filter filter = new SearchViewBuilder.Filter();
                        filter.name = parser.getAttributeValue(null, "name");
                        filter.title = parser.getAttributeValue(null, "string");
                        filter.setHelp(parser.getAttributeValue(null, "help"));
                        String domain = parser.getAttributeValue(null, "domain");
                        // replace the server-side date expression with today's date
                        if (domain != null && domain.contains("((context_today())).strftime")) {
                            // Only this exact expression is replaced; a domain using another
                            // strftime format passes the contains check but stays unchanged.
                            domain = domain.replace("((context_today())).strftime('%Y-%m-%d')",
                                    "'" + df.format(new Date()) + "'");
                        }
                        filter.domain = domain;
                        filter.setContext(parser.getAttributeValue(null, "context"));
                        filter.setIcon(parser.getAttributeValue(null, "icon"));
                        String modifiers = parser.getAttributeValue(null, "modifiers");
                        if (!ValueHelper.isEmpty(modifiers)) {
                            filter.setModifiers(gson.fromJson(modifiers, new TypeToken<HashMap<String, Object>>() {
                            }.getType()));
                        } else {
                            // An empty map rather than null, so parsed filters always have
                            // modifiers.
                            filter.setModifiers(new HashMap<String, Object>());
                        }
                        filter.setBlockId(currentBlockId);
                        // Blocks are created lazily, so a run of filters with no separator before
                        // it still gets a block.
                        if (currentBlock == null) {
                            currentBlock = new SearchViewBuilder.FilterBlock(currentBlockId);
                        }
                        currentBlock.addFilter(filter);

                    } else if (SEPARATOR_TAG.equals(parser.getName())) {
                        // dividing by blocks
                        if (currentBlock != null) {
                            currentGroup.addBlock(currentBlock);
                            currentBlockId++;
                        }
                        // A fresh block is opened even before any filter, so two separators in a
                        // row add an empty block.
                        currentBlock = new SearchViewBuilder.FilterBlock(currentBlockId);

                    } else if (GROUP_TAG.equals(parser.getName())) {

                        // The pending block belongs to the enclosing group and must be closed into
                        // it before switching groups.
                        if (currentBlock != null) {
                            currentGroup.addBlock(currentBlock);
                            currentBlock = null;
                            currentBlockId++;
                        }
                        currentGroup = new SearchViewBuilder.FilterGroup();
                        currentGroup.setTitle(parser.getAttributeValue(null, "string"));
                        groupStack.add(currentGroup);

                    } else if (FIELD_TAG.equals(parser.getName())) {
                        SearchViewBuilder.FilterField filterField = new SearchViewBuilder.FilterField();
                        filterField.name = parser.getAttributeValue(null, "name");
                        filterField.filterDomain = parser.getAttributeValue(null, "filter_domain");
                        filterField.title = parser.getAttributeValue(null, "string");
                        filterField.modifiers = parser.getAttributeValue(null, "modifiers");

                        ErpField fieldDefinition = dataset.getFields().get(filterField.name);
                        if (fieldDefinition == null) {
                            // Fields the dataset does not define are dropped; continue moves on to
                            // the next parser event after depth was already increased.
                            continue;
                        } else {
                            filterField.fieldDefinition = fieldDefinition;
                        }
                        if (ValueHelper.isEmpty(filterField.title)) {
                            // Without a string attribute the title falls back to the field
                            // definition's name.
                            filterField.title = fieldDefinition.getName();
                        }
                        searchView.getFilterFields().add(filterField);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    if (GROUP_TAG.equals(parser.getName())) {

                        if (currentBlock != null) {
                            currentGroup.addBlock(currentBlock);
                            currentBlock = null;
                            currentBlockId++;
                        }
                        // A group is registered only at its end tag, so nested groups appear in
                        // the list in closing order. Empty groups and groups whose title contains
                        // "Group By" are dropped.
                        if (currentGroup.getFilters().size() > 0 &&
                                (currentGroup.getTitle() == null || !currentGroup.getTitle().contains("Group By"))) {
                            searchView.getFilterGroups().add(currentGroup);
                        }
                        groupStack.remove(currentGroup);
                        // The default group stays at the bottom of the stack, so after popping,
                        // getLast returns the enclosing group.
                        currentGroup = groupStack.getLast();
                        if (currentGroup == null) {
                            currentGroup = defaultGroup;
                        }

                    } else if ("search".equals(parser.getName())) {
                        // Closes any trailing block into the group that is current when the root
                        // ends.
                        if (currentBlock != null) {
                            currentGroup.addBlock(currentBlock);
                            currentBlock = null;
                            currentBlockId++;
                        }
                    }
                    break;
            }
        }

        return searchView;
    }
}
