/*
 * Flattens a list of pack operations and a list of package levels into one list of rows, each
 * section under its own header, and draws each row with one of three layouts. The constructor
 * stores the inputs and builds the row list once through prepareData. getCount, getItem and
 * getView then read that list. The row kind is decided by which field of a ListItem is set, and
 * each view carries a holder of its widgets as its tag. The isNotProcessed flag selects which
 * package levels are listed and which details a row shows. On servers that report version 11 or
 * higher, the quantity shown for an operation follows a different formula.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPackOperationLot;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.util.PackageLevelState;
import com.bririzo.merp.util.ValueHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PackOperationAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<PackOperation> mItems;
    private final List<StockPackageLevel> mPackageLevelList;
    /**
     * Built only in the constructor; nothing in this class rebuilds it, so later edits to the
     * source lists do not reach the rows.
     */
    private List<ListItem> mData;
    /**
     * True selects package levels that are not done, shows the scan icon, and hides the package,
     * owner and lot lines. False selects done package levels and shows those lines.
     */
    private boolean isNotProcessed;

    /**
     * Exactly one of mHeader, mPackOperation or mPackageLevel is set, depending on the constructor
     * used; mIsHeader is true only for the header constructor.
     */
    public class ListItem{
        boolean mIsHeader;
        PackOperation mPackOperation;
        StockPackageLevel mPackageLevel;
        String mHeader;

        ListItem(String header) {
            mIsHeader = true;
            mHeader = header;
        }

        ListItem(PackOperation packOperation) {
            mIsHeader = false;
            mPackOperation = packOperation;
        }

        ListItem(StockPackageLevel packageLevel) {
            mIsHeader = false;
            mPackageLevel = packageLevel;
        }

        public PackOperation getPackOperation() {
            return mPackOperation;
        }

        public StockPackageLevel getPackageLevel() {
            return mPackageLevel;
        }
    }

    public PackOperationAdapter(Context context, List<PackOperation> items, List<StockPackageLevel> packageLevelList, boolean isNotProcessed){
        this.mContext = context;
        this.mItems = items;
        this.isNotProcessed = isNotProcessed;
        this.mPackageLevelList = packageLevelList;
        this.mData = prepareData();
    }

    /**
     * Each header is added only when its section has at least one row. With 2 operations, 3
     * package levels of which 1 is done, and isNotProcessed true, the list is: products header, 2
     * operations, packages header, 2 undone levels, so 6 rows.
     */
    private List<ListItem> prepareData() {
        List<ListItem> items = new ArrayList<>();
        if(mItems != null && !mItems.isEmpty()) {
            items.add(new ListItem(mContext.getString(R.string.products)));
            for (PackOperation item : mItems) {
                items.add(new ListItem(item));
            }
        }

        if(mPackageLevelList != null) {
            List<ListItem> packageItems = new ArrayList<>();
            for (StockPackageLevel item : mPackageLevelList) {
                // Each package level lands in exactly one of the two pages: undone ones with
                // isNotProcessed true, done ones with it false.
                if(isNotProcessed) {
                    if(! item.isDone())
                    packageItems.add(new ListItem(item));
                }else{
                    if(item.isDone())
                    packageItems.add(new ListItem(item));
                }
            }
            if(packageItems.size() > 0) {
                items.add(new ListItem(mContext.getString(R.string.label_packages)));
                items.addAll(packageItems);
            }
        }
        return items;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ListItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, which holds because mData does not change after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call regardless of convertView, so the tag always
        // matches the kind of the current row.
        ListItem item = getItem(position);

        // An operation row is checked before a package level and a header, though only one of
        // these fields is ever set on a ListItem.
        if(item.mPackOperation != null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_move_item, parent, false);

            PackOperationViewHolder packOperationViewHolder = new PackOperationViewHolder();
            packOperationViewHolder.mItemName = (TextView) convertView.findViewById(R.id.item_name);
            packOperationViewHolder.mInitialQty = (TextView) convertView.findViewById(R.id.initial_qty);
            packOperationViewHolder.mItemAmount = (TextView) convertView.findViewById(R.id.item_amount);
            packOperationViewHolder.mItemSource = (TextView) convertView.findViewById(R.id.item_source);
            packOperationViewHolder.mItemDestination = (TextView) convertView.findViewById(R.id.item_destination);
            packOperationViewHolder.mItemLot = (TextView) convertView.findViewById(R.id.item_lot);
            packOperationViewHolder.mPackage = (TextView) convertView.findViewById(R.id.item_package);
            packOperationViewHolder.mOwner = (TextView) convertView.findViewById(R.id.item_owner);
            packOperationViewHolder.mScanIcon = (ImageView) convertView.findViewById(R.id.scan_icon);
            convertView.setTag(packOperationViewHolder);
        }else if(item.mPackageLevel != null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_package_level, parent, false);
            
            PackageLevelViewHolder packageLevelViewHolder = new PackageLevelViewHolder();
            packageLevelViewHolder.mItemName = (TextView)convertView.findViewById(R.id.item_name);
            packageLevelViewHolder.mIsDone = (CheckBox)convertView.findViewById(R.id.item_is_done);
            packageLevelViewHolder.mItemSource = (TextView)convertView.findViewById(R.id.item_source);
            packageLevelViewHolder.mItemDestination = (TextView)convertView.findViewById(R.id.item_destination);
            packageLevelViewHolder.mItemState = (TextView)convertView.findViewById(R.id.item_state);
            convertView.setTag(packageLevelViewHolder);
        }else if(item.mHeader != null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_title, parent, false);

            HeaderViewHolder headerViewHolder = new HeaderViewHolder();
            headerViewHolder.mHeader = (TextView) convertView.findViewById(R.id.operationItemHeaderTextView);
            convertView.setTag(headerViewHolder);
        }

        final PackOperation operation = item.mPackOperation;
        final StockPackageLevel packageLevel = item.mPackageLevel;
        final String header = item.mHeader;

        // The holder type and the non-null field must agree before binding; each branch then fills
        // only the widgets of its own layout.
        if(convertView.getTag() instanceof PackOperationViewHolder && operation != null) {
            PackOperationViewHolder holder = (PackOperationViewHolder) convertView.getTag();
            ErpIdPair product = operation.getProduct();
            holder.mItemName.setText(product == null ? "" : product.getValue());
            // The shortfall between the move's initial demand and the operation's quantity. Demand
            // 10 with quantity 7 shows a waiting line with "3.0", because String.valueOf of a
            // float keeps one decimal.
            float initialQtyDiff = operation.getInitialDemandOfMove() - operation.getProductQTY();
            if (initialQtyDiff > 0) {
                holder.mInitialQty.setVisibility(View.VISIBLE);
                holder.mInitialQty.setText(mContext.getString(R.string.waiting_with_qty, String.valueOf(initialQtyDiff)));
            } else {
                holder.mInitialQty.setVisibility(View.GONE);
            }
            // A processed operation shows its done quantity. Otherwise the remaining quantity,
            // product minus done, is shown after passing through ValueHelper.scale.
            float qty = operation.isProcessed() ? operation.getDoneQTY() : ValueHelper.scale(operation.getProductQTY() - operation.getDoneQTY());
            // On version 11 and higher this replaces the value above. With product 5 and done 2,
            // the to-do page shows 3, or 5 when nothing is done yet; the done page always shows
            // the done quantity.
            if(ErpService.getInstance().isV11AndHigher()){
                if(isNotProcessed) {
                    qty = operation.getDoneQTY()>0?ValueHelper.scale(operation.getProductQTY() - operation.getDoneQTY()):operation.getProductQTY();
                }else{
                    qty = operation.getDoneQTY();
                }
            }
            String qtyString = "";
            // A whole value prints without decimals, so 4.0 gives "4". Any other value goes
            // through DecimalFormat with grouping and up to five fraction digits, so 1234.5 gives
            // "1,234.5".
            if(qty == (long)qty)
                qtyString  = String.format("%d", (long)qty);
            else
                qtyString  = new DecimalFormat("#,###,###.#####").format(qty);
            if (operation.getProductUOM() != null) {
                holder.mItemAmount.setText(qtyString + " " + operation.getProductUOM().getValue());
            } else {
                holder.mItemAmount.setText(qtyString);
            }
            ErpIdPair location = operation.getLocation();
            holder.mItemSource.setText(location == null ? "" : location.getValue());
            ErpIdPair destination = operation.getDestination();
            holder.mItemDestination.setText(destination == null ? "" : destination.getValue());
            ErpIdPair destinationPackage = operation.getDestinationPackage();
            // The destination package line appears only on the done page, and only when the
            // operation has one.
            if (destinationPackage != null && !isNotProcessed) {
                holder.mPackage.setText(mContext.getString(R.string.format_package, destinationPackage.getValue()));
            } else {
                holder.mPackage.setVisibility(View.GONE);
            }
            ErpIdPair owner = operation.getOwner();
            if (owner != null && !isNotProcessed) {
                holder.mOwner.setText(Html.fromHtml(mContext.getString(R.string.format_owner_new_line, owner.getValue())));
                holder.mOwner.setVisibility(View.VISIBLE);
            } else {
                holder.mOwner.setVisibility(View.GONE);
            }
            // The scan icon is shown only on the not-processed page.
            holder.mScanIcon.setVisibility(isNotProcessed ? View.VISIBLE : View.GONE);
            if(!isNotProcessed) {
                // On version 8 or version 11 and higher, a single lot is shown with the
                // operation's done quantity. On other versions, each entry of the lot list is
                // appended under a heading.
                if (ErpService.getInstance().isV11AndHigher() || ErpService.getInstance().isV8()) {
                    if (operation.getLot() != null && operation.getLot().getValue() != null) {
                        holder.mItemLot.setVisibility(View.VISIBLE);
                        holder.mItemLot.setText(Html.fromHtml(mContext.getString(R.string.format_lot_or_serial, operation.getLot().getValue(), String.valueOf(operation.getDoneQTY()))));
                    }
                } else if (operation.getLots()!=null) {
                    holder.mItemLot.setText(Html.fromHtml(mContext.getString(R.string.lot_or_serial_strong)));
                    for (StockPackOperationLot lot : operation.getLots()) {
                        ErpIdPair lotId = lot.getLotId();
                        holder.mItemLot.setVisibility(View.VISIBLE);
                        // The conditional binds before the concatenation. A null lot name appends
                        // nothing, not even the newline; otherwise "name  -  qty" plus a newline
                        // is appended.
                        holder.mItemLot.append(lotId.getValue() == null ? "" : lotId.getValue() + "  -  " + lot.getQTYDone() + "\n");
                    }
                }
            }

        } else if (convertView.getTag() instanceof PackageLevelViewHolder && packageLevel != null) {
            PackageLevelViewHolder packageLevelViewHolder = (PackageLevelViewHolder)convertView.getTag();

            packageLevelViewHolder.mItemName.setText(packageLevel.getPackage().getValue());
            if(packageLevel.getSource() != null) {
                packageLevelViewHolder.mItemSource.setText(packageLevel.getSource().getValue());
                packageLevelViewHolder.mItemSource.setVisibility(View.VISIBLE);
            } else {
                packageLevelViewHolder.mItemSource.setVisibility(View.GONE);
            }
            // The state value is mapped through PackageLevelState to a string resource id.
            packageLevelViewHolder.mItemState.setText(PackageLevelState.get(packageLevel.getState()).getResource());
            packageLevelViewHolder.mItemDestination.setText(packageLevel.getDestination().getValue());
            // The checkbox mirrors the done flag; nothing here listens for the user changing it.
            packageLevelViewHolder.mIsDone.setChecked(packageLevel.isDone());
        }else if(convertView.getTag() instanceof HeaderViewHolder && header != null){
            ((HeaderViewHolder)convertView.getTag()).mHeader.setText(header);
        }
        return convertView;
    }

    /**
     * An empty common supertype for the three holder classes stored as view tags.
     */
    private class ViewHolder {

    }

    private class PackOperationViewHolder extends ViewHolder {
        TextView mItemName;
        TextView mInitialQty;
        TextView mItemAmount;
        TextView mItemSource;
        TextView mItemDestination;
        TextView mItemLot;
        TextView mPackage;
        TextView mOwner;
        ImageView mScanIcon;
    }

    private class PackageLevelViewHolder extends ViewHolder {
        TextView mItemName;
        TextView mItemSource;
        TextView mItemState;
        TextView mItemDestination;
        CheckBox mIsDone;
    }

    private class HeaderViewHolder extends ViewHolder{
        TextView mHeader;
    }
}
