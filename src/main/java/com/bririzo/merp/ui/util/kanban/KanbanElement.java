/*
 * Common type for kanban tree nodes; containers return true from isContainer.
 */
package com.bririzo.merp.ui.util.kanban;

import java.io.Serializable;

public interface KanbanElement extends Serializable {
    boolean isContainer();
}
