/*
 * Groups the actions shown behind a screen's toolbar, keyed by group name, and turns them into
 * menus. createFrom takes a toolbar parsed with a dataset, or makes an empty one, then adds the
 * attachment actions and the caller's local actions. showToolbarMenu lists the non-empty groups in
 * a popup. Picking a group calls showToolbarSubMenu, which shows a dialog of that group's action
 * names. Picking a name hands the action to ActionUtil together with this toolbar's model and the
 * chosen record.
 */
package com.bririzo.merp.model.toolbar;

import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.model.action.ActionUtil;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.model.action.generic.AddAttachmentAction;
import com.bririzo.merp.model.action.generic.GenericMerpAction;
import com.bririzo.merp.model.action.generic.GetAttachmentsAction;
import com.bririzo.merp.model.action.print.PrintAction;
import com.bririzo.merp.model.action.server.ServerAction;
import com.bririzo.merp.model.action.url.UrlAction;
import com.bririzo.merp.model.action.window.CloseWindowAction;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Toolbar implements Serializable {
    /**
     * Keys are ToolbarGroup group names. Because this is a HashMap, the order in which groups are
     * walked, and so the order of group menu items, is not fixed.
     */
    private HashMap<String, ArrayList<BaseAction>> mToolbarItems = new HashMap<>();

    private String mModel;

    public Toolbar() {

    }

    public Toolbar(String model) {
        mModel = model;
    }

    public HashMap<String, ArrayList<BaseAction>> getToolbarItems() {
        return mToolbarItems;
    }

    /**
     * The dataset's own toolbar is reused and modified in place. A null toolbar is replaced by a
     * new one for the dataset's model, and a missing model is filled in. Attachment actions are
     * appended to the attachment group and local actions to the "other" group.
     */
    public static Toolbar createFrom(ErpDataset dataset, List<GenericMerpAction> localActions) {
        Toolbar toolBar = dataset.getToolBar();
        if (toolBar == null) {
            toolBar = new Toolbar(dataset.getModel());
        } else if (toolBar.getModel() == null) {
            toolBar.setModel(dataset.getModel());
        }
        toolBar.addAction(ToolbarGroup.ATTACHMENT, new AddAttachmentAction());
        toolBar.addAction(ToolbarGroup.ATTACHMENT, new GetAttachmentsAction());

        for (GenericMerpAction localAction : localActions) {
            toolBar.addAction(ToolbarGroup.MORE, localAction);
        }

        return toolBar;
    }


    /**
     * A toolbar whose map holds only empty lists counts as empty, as does one with no groups at
     * all.
     */
    public boolean isEmpty() {
        for (ArrayList<BaseAction> value : mToolbarItems.values()) {
            if(!value.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Adds one item per non-empty group to the given menu, using the group's fixed menu id so a
     * later click can be mapped back with ToolbarGroup.getById.
     */
    public void addGroupsToMenu(Menu menu) {
        final SparseArray<ArrayList<BaseAction>> subMenuItems = new SparseArray<>();
        for(Map.Entry<String, ArrayList<BaseAction>> entry : getToolbarItems().entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }

            ToolbarGroup group = ToolbarGroup.getGroup(entry.getKey());
            subMenuItems.put(group.getToolbarMenuId(), entry.getValue());
            menu.add(Menu.NONE, group.getToolbarMenuId(), 100, group.getTitleResource());
        }
    }

    /**
     * Builds a map from menu id to action list, skipping empty groups. An unknown key is placed
     * under MORE's id by getGroup.
     */
    public SparseArray<ArrayList<BaseAction>> getSubMenuItems() {
        final SparseArray<ArrayList<BaseAction>> subMenuItems = new SparseArray<>();
        for(Map.Entry<String, ArrayList<BaseAction>> entry : getToolbarItems().entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }

            ToolbarGroup group = ToolbarGroup.getGroup(entry.getKey());
            subMenuItems.put(group.getToolbarMenuId(), entry.getValue());
        }
        return subMenuItems;
    }

    /**
     * The group ids and lists are captured in subMenuItems so the click listener can find the list
     * for the tapped item without walking the map again.
     */
    public void showToolbarMenu(final Context context, View view, final ErpId activeRecordId, final ErpRecord activeRecord) {
        PopupMenu more = new PopupMenu(context, view);
        final SparseArray<ArrayList<BaseAction>> subMenuItems = new SparseArray<>();
        for(Map.Entry<String, ArrayList<BaseAction>> entry : getToolbarItems().entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }

            ToolbarGroup group = ToolbarGroup.getGroup(entry.getKey());
            subMenuItems.put(group.getToolbarMenuId(), entry.getValue());
            more.getMenu().add(Menu.NONE, group.getToolbarMenuId(), 0, group.getTitleResource());
        }

        more.show();
        more.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ToolbarGroup group = ToolbarGroup.getById(item.getItemId());
                if (group != null) {
                    ArrayList<BaseAction> actions = subMenuItems.get(item.getItemId());
                    showToolbarSubMenu(context, group, actions, activeRecordId, activeRecord);

                }
                // Returning false means the click is reported as not consumed.
                return false;
            }
        });
    }

    /**
     * Labels are built in the same order as items, so the dialog's clicked position indexes
     * straight back into items.
     */
    public void showToolbarSubMenu(final Context context, ToolbarGroup group,
                                   final ArrayList<BaseAction> items, final ErpId recordId,
                                   final ErpRecord record) {
        String[] names = new String[items.size()];

        for(int i = 0; i < items.size(); i++) {
            BaseAction action = items.get(i);
            // Each action type stores its label differently: some as a string resource, some as a
            // plain name, some computed from the context.
            switch (action.getClientActionType()) {
                case GENERIC_MERP_ACTION:
                    names[i] = context.getString(((GenericMerpAction)action).getTitle());
                    break;
                case XML_REPORT:
                case REPORT_ODOO_11:
                    names[i] = ((PrintAction)action).getName();
                    break;
                case CLIENT:
                    names[i] = ((ClientAction)action).getTitle(context);
                    break;
                case CLOSE_WINDOW:
                    names[i] = ((CloseWindowAction) action).getTitle(context);
                    break;
                case ACT_URL:
                    names[i] = ((UrlAction) action).getName();
                    break;
                case SERVER:
                    names[i] = ((ServerAction) action).getName();
                    break;
                // Any type not listed here is cast to ErpAction to read its name.
                default:
                    names[i] = ((ErpAction)action).getName();
                    break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(group.getTitleResource());
        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                BaseAction action = items.get(item);
                // The action context is built when the user clicks, so it uses the session's user
                // context at that moment, not when the dialog opened.
                ActiveActionContext actionContext = new ActiveActionContext(
                        recordId, getModel(),
                        ErpService.getInstance().getSession().getUserContext());
                ActionUtil.executeAction(context, action, recordId, getModel(), record, actionContext);
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void setModel(String model) {
        this.mModel = model;
    }

    public String getModel() {
        return mModel;
    }

    /**
     * A null action is ignored. An action equal to one already in the group, by equals, is removed
     * and appended again, so it moves to the end and appears only once. A group with no list yet
     * gets a new one.
     */
    public void addAction(ToolbarGroup group, BaseAction action) {
        if (action == null) {
            return;
        }
        ArrayList<BaseAction> actions = getToolbarItems().get(group.getGroupName());
        if (actions == null) {
            actions = new ArrayList<>();
        }
        if (actions.contains(action)) {
            actions.remove(action);
        }
        actions.add(action);
        getToolbarItems().put(group.getGroupName(), actions);
    }
}
