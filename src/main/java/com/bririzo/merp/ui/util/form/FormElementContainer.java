/*
 * Groups child form elements under the node name it was read from, in a mutable list that callers
 * fill directly.
 */
package com.bririzo.merp.ui.util.form;

import java.util.ArrayList;
import java.util.List;

public class FormElementContainer extends FormElement {
    private List<FormElement> children = new ArrayList<>();
    private boolean mHeader = false;
    private String mNodeName;

    public FormElementContainer(){
    }

    /**
     * Only the exact node name "header" sets the header flag; the no-argument constructor leaves
     * the name null.
     */
    public FormElementContainer(String nodeName){
        this.mNodeName = nodeName;
        mHeader = "header".equals(nodeName);
    }

    public boolean isHeader() {
        return mHeader;
    }

    public List<FormElement> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return "Container from: " + mNodeName;
    }

    @Override
    public boolean isContainer() {
        return true;
    }
}
