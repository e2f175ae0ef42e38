/*
 * A kanban tree node that groups child elements in document order and always reports itself as a
 * container.
 */
package com.bririzo.merp.ui.util.kanban;

import java.util.ArrayList;
import java.util.List;

public class KanbanFieldContainer implements KanbanElement {
    private List<KanbanElement> mElements = new ArrayList<>();

    public List<KanbanElement> getElements() {
        return mElements;
    }

    public boolean isContainer() {
        return true;
    }
}
