/*
 * ERP server stand-in: the button methods of the ERP server's inventory, quality, sales, purchase and
 * mail models, doing on the in-memory records what their names say. Transfers: confirm, reserve from
 * stock (check availability), unreserve, validate (with the immediate-transfer and backorder wizards),
 * done with stock moving between locations, cancel, put in pack, quality checks. Batches and waves:
 * confirm, assign, done, cancel. Inventories (before 15) and quant counts (15+), scrap, quantity
 * changes, package unpacking; sale and purchase confirmation creating their transfers; a product's
 * replenishment (its receipt); a quotation's
 * e-mail composer and sending a composed message; saving preferences (the client reloads); running
 * server actions. Test support only: it is not the real server.
 */
package stubs.erpserver;

import stubs.erpserver.RecordStore.Model;
import stubs.erpserver.RecordStore.RpcError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Operations {

    /** Returned when a model has no such method. */
    static final Object UNKNOWN = new Object();

    /**
     * This stub uses one fixed tolerance, while the ERP server compares quantities with the
     * rounding of each unit of measure.
     */
    private static final double EPSILON = 1e-6;

    private final RecordStore mStore;
    private final Views mViews;
    private final Methods mMethods;

    Operations(RecordStore store, Views views, Methods methods) {
        mStore = store;
        mViews = views;
        mMethods = methods;
    }

    Object run(Model model, String method, List<Object> args, Map<String, Object> kwargs) {
        List<Long> ids = args.isEmpty() ? RecordStore.ids(kwargs.get("ids")) : RecordStore.ids(args.get(0));
        var context = mStore.mContext;
        switch (model.mName + "." + method) {
            case "stock.picking.action_confirm":
                confirm(ids);
                return true;
            case "stock.picking.action_assign":
            case "stock.picking.do_prepare_partial":
            case "stock.picking.action_assign_owner":
                assign(ids, !method.equals("do_prepare_partial"));
                return true;
            case "stock.picking.do_unreserve":
                unreserve(ids);
                return true;
            case "stock.picking.button_validate":
            case "stock.picking.do_new_transfer":
            case "stock.picking.do_transfer":
                return validate(ids, context);
            case "stock.picking.action_done":
                for (Long id : ids) {
                    if (doneQuantity(id) <= EPSILON) {
                        throw RpcError.user("Please process some quantities to move.");
                    }
                    checkLots(id);
                    done(id, true);
                }
                return true;
            case "stock.picking.action_cancel":
                for (Long id : ids) {
                    cancel(id);
                }
                return true;
            case "stock.picking.put_in_pack":
            case "stock.picking.action_put_in_pack":
                return putInPack(ids);
            case "stock.picking.check_quality":
                return checkQuality(ids, context);
            case "stock.immediate.transfer.process": {
                List<Long> pickings = pickingsOf("stock.immediate.transfer", ids);
                fillImmediate(pickings);
                Map<String, Object> next = new LinkedHashMap<>(context);
                next.put("skip_immediate", true);
                return validate(pickings, next);
            }
            case "stock.backorder.confirmation.process":
            case "stock.backorder.confirmation.process_cancel_backorder":
                for (Long picking : pickingsOf("stock.backorder.confirmation", ids)) {
                    checkLots(picking);
                    done(picking, method.equals("process"));
                }
                return true;
            case "stock.picking.batch.action_confirm":
            case "stock.picking.batch.confirm_picking":
                for (Long id : ids) {
                    if ("draft".equals(field("stock.picking.batch", id, "state"))) {
                        mStore.update(model(model.mName), id, "state", "in_progress");
                    }
                    var pickings = RecordStore.ids(get("stock.picking.batch", id, "picking_ids"));
                    confirm(pickings);
                    assign(pickings, false);
                }
                return true;
            case "stock.picking.batch.action_assign":
                for (Long id : ids) {
                    assign(RecordStore.ids(get("stock.picking.batch", id, "picking_ids")), false);
                }
                return true;
            case "stock.picking.batch.action_done":
            case "stock.picking.batch.done":
                for (Long id : ids) {
                    batchDone(id);
                }
                return true;
            case "stock.picking.batch.action_cancel":
            case "stock.picking.batch.cancel_picking":
                for (Long id : ids) {
                    for (Long picking : RecordStore.ids(get("stock.picking.batch", id, "picking_ids"))) {
                        mStore.update(model("stock.picking"), picking, "batch_id", null);
                    }
                    mStore.update(model(model.mName), id, "state", "cancel");
                }
                return true;
            case "stock.inventory.prepare_inventory":
            case "stock.inventory.action_start":
                for (Long id : ids) {
                    startInventory(id);
                }
                return true;
            case "stock.inventory.action_done":
            case "stock.inventory.action_validate":
                for (Long id : ids) {
                    validateInventory(id);
                }
                return true;
            case "stock.inventory.action_cancel_draft":
                for (Long id : ids) {
                    for (var line : rows("stock.inventory.line", "inventory_id", id)) {
                        mStore.table(model("stock.inventory.line")).remove((Long) line.get("id"));
                    }
                    mStore.update(model(model.mName), id, "state", "draft");
                }
                return true;
            case "stock.inventory.action_cancel":
                for (Long id : ids) {
                    mStore.update(model(model.mName), id, "state", "cancel");
                }
                return true;
            case "stock.quant.action_apply_inventory":
                for (Long id : ids) {
                    var quant = mStore.existing(model, id);
                    if (Boolean.TRUE.equals(quant.get("inventory_quantity_set"))) {
                        applyCount(quant);
                    }
                }
                return null;
            case "stock.quant.action_set_inventory_quantity":
                for (Long id : ids) {
                    var quant = mStore.existing(model, id);
                    quant.put("inventory_quantity", RecordStore.num(quant.get("quantity")));
                    quant.put("inventory_quantity_set", true);
                }
                return null;
            case "stock.quant.package.unpack":
                for (Long id : ids) {
                    mStore.existing(model, id);
                    for (var quant : rows("stock.quant", "package_id", id)) {
                        quant.put("package_id", null);
                    }
                }
                return true;
            case "stock.scrap.action_validate":
            case "stock.scrap.do_scrap":
                for (Long id : ids) {
                    scrap(id);
                }
                return true;
            case "stock.change.product.qty.change_product_qty":
                for (Long id : ids) {
                    var change = mStore.existing(model, id);
                    Long product = (Long) change.get("product_id");
                    Long location = (Long) change.get("location_id");
                    var below = Domain.family(mStore, model("stock.location"), location, true);
                    double current = 0;
                    for (var quant : rows("stock.quant", "product_id", product)) {
                        if (below.contains(quant.get("location_id"))) {
                            current += RecordStore.num(quant.get("quantity"));
                        }
                    }
                    // This stub changes the quant directly without recording a move, while the ERP
                    // server books the change through an inventory adjustment.
                    moveQuant(product, location, null, null, RecordStore.num(change.get("new_quantity")) - current, 0);
                }
                return Views.closeAction();
            case "product.replenish.launch_replenishment":
            case "product.replenish.make_procurement":
                for (Long id : ids) {
                    replenish(mStore.existing(model, id));
                }
                return Views.closeAction();
            case "res.users.preference_save":
                // The client reloads, taking up the changed language and time zone.
                return RecordStore.kv("type", "ir.actions.client", "tag", "reload_context");
            case "sale.order.action_quotation_send": {
                // The composer wizard, filled for the order.
                Map<String, Object> compose = new LinkedHashMap<>(context);
                // This stub uses a fixed subject and body, while the ERP server fills the composer
                // from the quotation e-mail template.
                compose.putAll(RecordStore.kv("default_model", "sale.order", "default_res_id", ids.get(0),
                        "default_subject", field("sale.order", ids.get(0), "name"), "default_body", "<p>Your quotation is ready.</p>"));
                return mViews.formAction("Compose Email", "mail.compose.message", null, compose);
            }
            case "sale.order.action_confirm":
            case "sale.order.action_button_confirm":
                for (Long id : ids) {
                    confirmOrder("sale.order", id, "sale", "out_type_id", "product_uom_qty", "sale_id");
                }
                return true;
            case "purchase.order.button_confirm":
                for (Long id : ids) {
                    confirmOrder("purchase.order", id, "purchase", "in_type_id", "product_qty", "purchase_id");
                }
                return true;
            case "sale.order.action_cancel":
            case "purchase.order.button_cancel":
                for (Long id : ids) {
                    String link = model.mName.equals("sale.order") ? "sale_id" : "purchase_id";
                    for (var picking : rows("stock.picking", link, id)) {
                        if (!"done".equals(picking.get("state"))) {
                            cancel((Long) picking.get("id"));
                        }
                    }
                    mStore.update(model, id, "state", "cancel");
                }
                return true;
            case "sale.order.action_draft":
            case "purchase.order.button_draft":
                for (Long id : ids) {
                    if (!"cancel".equals(field(model.mName, id, "state"))) {
                        throw RpcError.user("Only cancelled orders can be set back to draft.");
                    }
                    mStore.update(model, id, "state", "draft");
                }
                return true;
            case "quality.check.do_pass":
            case "quality.check.do_fail":
                return setQuality(ids, method.equals("do_pass") ? "pass" : "fail", context);
            case "quality.check.do_measure":
                for (Long id : ids) {
                    if ("fail".equals(get("quality.check", id, "measure_success"))) {
                        var failure = mViews.formAction("Quality Check Failed", "quality.check", null, new LinkedHashMap<>(context));
                        RecordStore.map(failure.get("context")).put("default_check_id", id);
                        return failure;
                    }
                }
                return setQuality(ids, "pass", context);
            case "quality.check.wizard.do_pass":
            case "quality.check.wizard.do_fail":
            case "quality.check.wizard.do_measure":
                return wizardQuality(ids.get(0), method, context);
            case "mail.compose.message.send_mail":
            case "mail.compose.message.action_send_mail":
                for (Long id : ids) {
                    var composer = mStore.existing(model, id);
                    Map<String, Object> values = new LinkedHashMap<>();
                    values.put("body", composer.get("body"));
                    values.put("subject", composer.get("subject"));
                    values.put("parent_id", composer.get("parent_id"));
                    values.put("partner_ids", composer.get("partner_ids"));
                    values.put("attachment_ids", composer.get("attachment_ids"));
                    values.put("subtype_id", composer.get("subtype_id"));
                    values.put("message_type", composer.getOrDefault("message_type", "comment"));
                    String target = (String) composer.get("model");
                    if (target == null || !mStore.mModels.containsKey(target) || !mStore.mModels.get(target).mMailThread) {
                        throw RpcError.user("This composer is not linked to a document that accepts messages.");
                    }
                    mMethods.post(mStore.mModels.get(target), RecordStore.id(composer.get("res_id")), values);
                }
                return Views.closeAction();
            case "ir.actions.server.run": {
                Object result = false;
                for (Long id : ids) {
                    result = runServerAction(mStore.existing(model, id), context);
                }
                return result;
            }
            default:
                return UNKNOWN;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Record access without access checks (the server's own work)

    private Model model(String canonical) {
        return mStore.mModels.get(canonical);
    }

    private Object get(String canonical, long id, String name) {
        Model model = model(canonical);
        return mStore.get(model, mStore.existing(model, id), name);
    }

    private Object field(String canonical, long id, String name) {
        return mStore.existing(model(canonical), id).get(name);
    }

    private List<Map<String, Object>> rows(String canonical, String link, Object id) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (var row : mStore.table(model(canonical)).values()) {
            if (id != null && id.equals(row.get(link))) {
                result.add(row);
            }
        }
        return result;
    }

    private List<Long> pickingsOf(String wizard, List<Long> ids) {
        List<Long> result = new ArrayList<>();
        for (Long id : ids) {
            result.addAll(RecordStore.ids(field(wizard, id, "pick_ids")));
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Stock

    private boolean internal(Long location) {
        if (location == null) {
            return false;
        }
        Object usage = field("stock.location", location, "usage");
        return "internal".equals(usage) || "transit".equals(usage);
    }

    /** Changes the on-hand and reserved quantity of a quant (internal and scrap locations), creating or dropping it as needed. */
    private void moveQuant(Long product, Long location, Long lot, Long pack, double quantity, double reserved) {
        boolean scrapped = location != null && Boolean.TRUE.equals(field("stock.location", location, "scrap_location"));
        if (!internal(location) && !scrapped || Math.abs(quantity) < EPSILON && Math.abs(reserved) < EPSILON) {
            return;
        }
        Map<String, Object> quant = null;
        for (var row : rows("stock.quant", "product_id", product)) {
            if (location.equals(row.get("location_id")) && java.util.Objects.equals(lot, row.get("lot_id"))
                    && java.util.Objects.equals(pack, row.get("package_id"))) {
                quant = row;
            }
        }
        if (quant == null) {
            long id = mStore.insert("stock.quant", "product_id", product, "location_id", location, "lot_id", lot,
                    "package_id", pack, "quantity", 0.0, "reserved_quantity", 0.0, "in_date", RecordStore.now());
            quant = mStore.row("stock.quant", id);
        }
        double onHand = RecordStore.num(quant.get("quantity")) + quantity;
        double held = Math.max(0, RecordStore.num(quant.get("reserved_quantity")) + reserved);
        quant.put("quantity", onHand);
        quant.put("reserved_quantity", held);
        if (Math.abs(onHand) < EPSILON && held < EPSILON && !Boolean.TRUE.equals(quant.get("inventory_quantity_set"))) {
            mStore.table(model("stock.quant")).remove((Long) quant.get("id"));
        }
        if (pack != null && quantity > 0) {
            mStore.update(model("stock.quant.package"), pack, "location_id", location);
        }
    }

    private List<Map<String, Object>> moves(long picking) {
        return mStore.sort(model("stock.move"), rows("stock.move", "picking_id", picking), "id");
    }

    private List<Map<String, Object>> lines(String link, long id) {
        return mStore.sort(model("stock.move.line"), rows("stock.move.line", link, id), "id");
    }

    private static double sum(List<Map<String, Object>> rows, String name) {
        double total = 0;
        for (var row : rows) {
            total += RecordStore.num(row.get(name));
        }
        return total;
    }

    private double doneQuantity(long picking) {
        return sum(lines("picking_id", picking), "qty_done");
    }

    private void confirm(List<Long> pickings) {
        for (Long id : pickings) {
            var picking = mStore.existing(model("stock.picking"), id);
            if (!"draft".equals(picking.get("state"))) {
                continue;
            }
            generatePackageMoves(picking);
            var moves = moves(id);
            if (moves.isEmpty()) {
                throw RpcError.user("Please add some items to move.");
            }
            for (var move : moves) {
                if ("draft".equals(move.get("state"))) {
                    move.put("state", "confirmed");
                }
            }
            createQualityChecks(picking, moves);
            if (!internal((Long) picking.get("location_id"))) {
                for (var move : moves) {
                    reserve(move);
                }
            }
            pickingState(id);
        }
    }

    /** A whole package put in a transfer: one move per product it holds, reserved from that package. */
    private void generatePackageMoves(Map<String, Object> picking) {
        long pickingId = (Long) picking.get("id");
        for (var level : rows("stock.package_level", "picking_id", pickingId)) {
            long levelId = (Long) level.get("id");
            if (!rows("stock.move", "package_level_id", levelId).isEmpty()) {
                continue;
            }
            Long dest = level.get("location_dest_id") != null ? (Long) level.get("location_dest_id") : (Long) picking.get("location_dest_id");
            for (var quant : rows("stock.quant", "package_id", level.get("package_id"))) {
                Long product = (Long) quant.get("product_id");
                mStore.insert("stock.move", "name", mStore.displayName("product.product", product), "product_id", product,
                        "product_uom_qty", RecordStore.num(quant.get("quantity")), "product_uom", get("product.product", product, "uom_id"),
                        "location_id", picking.get("location_id"), "location_dest_id", dest, "picking_id", pickingId,
                        "package_level_id", levelId, "state", "draft");
            }
        }
    }

    /** Marking a package level done sets its lines done with what they reserve. */
    void packageLevelsWritten(Collection<Long> levels, Map<String, Object> values) {
        if (!values.containsKey("is_done")) {
            return;
        }
        boolean done = Boolean.TRUE.equals(values.get("is_done"));
        for (Long level : levels) {
            for (var line : rows("stock.move.line", "package_level_id", level)) {
                line.put("qty_done", done ? RecordStore.num(line.get("product_uom_qty")) : 0.0);
            }
        }
    }

    /** A move line's reserved quantity written anew takes the difference from its quant or gives it back. */
    void moveLinesReserving(Collection<Long> lines, Map<String, Object> values) {
        for (String name : List.of("product_uom_qty", "reserved_uom_qty", "product_qty")) {
            if (values.get(name) instanceof Number) {
                for (Long id : lines) {
                    var line = mStore.existing(model("stock.move.line"), id);
                    moveQuant((Long) line.get("product_id"), (Long) line.get("location_id"), (Long) line.get("lot_id"),
                            (Long) line.get("package_id"), 0, RecordStore.num(values.get(name)) - RecordStore.num(line.get("product_uom_qty")));
                }
            }
        }
    }

    private void assign(List<Long> pickings, boolean strict) {
        for (Long id : pickings) {
            var picking = mStore.existing(model("stock.picking"), id);
            if ("draft".equals(picking.get("state"))) {
                confirm(Collections.singletonList(id));
            }
            boolean any = false;
            for (var move : moves(id)) {
                if (List.of("confirmed", "partially_available", "waiting", "assigned").contains(move.get("state"))) {
                    any = true;
                    reserve(move);
                }
            }
            if (!any && strict) {
                throw RpcError.user("Nothing to check the availability for.");
            }
            pickingState(id);
        }
    }

    /** Reserves what the source location holds for a move, making one move line per quant used. */
    private void reserve(Map<String, Object> move) {
        long moveId = (Long) move.get("id");
        double demand = RecordStore.num(move.get("product_uom_qty"));
        double need = demand - sum(lines("move_id", moveId), "product_uom_qty");
        Long source = (Long) move.get("location_id");
        if (need > EPSILON && !internal(source)) {
            addLine(move, source, null, null, need);
            need = 0;
        } else if (need > EPSILON) {
            var below = Domain.family(mStore, model("stock.location"), source, true);
            Long level = (Long) move.get("package_level_id");
            Object pack = level == null ? null : field("stock.package_level", level, "package_id");
            List<Map<String, Object>> quants = new ArrayList<>();
            for (var quant : rows("stock.quant", "product_id", move.get("product_id"))) {
                if (below.contains(quant.get("location_id")) && (level == null || pack.equals(quant.get("package_id")))) {
                    quants.add(quant);
                }
            }
            // This stub always takes quants oldest in_date first, while the ERP server picks them
            // by the removal strategy of the product category or location, which need not be first
            // in, first out.
            for (var quant : mStore.sort(model("stock.quant"), quants, "in_date, id")) {
                double free = RecordStore.num(quant.get("quantity")) - RecordStore.num(quant.get("reserved_quantity"));
                if (free <= EPSILON) {
                    continue;
                }
                double take = Math.min(free, need);
                addLine(move, (Long) quant.get("location_id"), (Long) quant.get("lot_id"), (Long) quant.get("package_id"), take);
                quant.put("reserved_quantity", RecordStore.num(quant.get("reserved_quantity")) + take);
                need -= take;
                if (need <= EPSILON) {
                    break;
                }
            }
        }
        double reserved = sum(lines("move_id", moveId), "product_uom_qty");
        move.put("state", reserved >= demand - EPSILON ? "assigned" : reserved > EPSILON ? "partially_available" : "confirmed");
    }

    private void addLine(Map<String, Object> move, Long location, Long lot, Long pack, double quantity) {
        Object level = move.get("package_level_id");
        mStore.insert("stock.move.line", "move_id", move.get("id"), "picking_id", move.get("picking_id"), "product_id", move.get("product_id"),
                "product_uom_id", move.get("product_uom"), "product_uom_qty", quantity, "qty_done", 0.0, "location_id", location,
                "location_dest_id", move.get("location_dest_id"), "lot_id", lot, "package_id", pack,
                "package_level_id", level, "result_package_id", level == null ? null : pack);
    }

    private void releaseLine(Map<String, Object> line, boolean delete) {
        double reserved = RecordStore.num(line.get("product_uom_qty"));
        if (reserved > EPSILON) {
            moveQuant((Long) line.get("product_id"), (Long) line.get("location_id"), (Long) line.get("lot_id"),
                    (Long) line.get("package_id"), 0, -reserved);
        }
        line.put("product_uom_qty", 0.0);
        if (delete) {
            mStore.table(model("stock.move.line")).remove((Long) line.get("id"));
        }
    }

    private void unreserve(List<Long> pickings) {
        for (Long id : pickings) {
            for (var move : moves(id)) {
                if ("done".equals(move.get("state")) || "cancel".equals(move.get("state"))) {
                    continue;
                }
                for (var line : lines("move_id", (Long) move.get("id"))) {
                    releaseLine(line, RecordStore.num(line.get("qty_done")) <= EPSILON);
                }
                move.put("state", "confirmed");
            }
            pickingState(id);
        }
    }

    /** The transfer's state from its moves, as the server computes it. */
    private void pickingState(long id) {
        // The transfer's shipping policy (move_type) plays no part in this stub, while the ERP
        // server uses it to decide whether a partly available transfer counts as ready.
        var moves = moves(id);
        String state;
        if (moves.isEmpty()) {
            state = "draft";
        } else if (moves.stream().allMatch(m -> "cancel".equals(m.get("state")))) {
            state = "cancel";
        } else if (moves.stream().allMatch(m -> "done".equals(m.get("state")) || "cancel".equals(m.get("state")))) {
            state = "done";
        } else if (moves.stream().anyMatch(m -> "draft".equals(m.get("state")))) {
            state = "draft";
        } else if (moves.stream().allMatch(m -> List.of("assigned", "done", "cancel").contains(m.get("state")))) {
            state = "assigned";
        } else if (moves.stream().anyMatch(m -> List.of("assigned", "partially_available").contains(m.get("state")))) {
            state = mStore.mMajor >= 13 ? "assigned" : "partially_available";
        } else {
            state = "confirmed";
        }
        mStore.update(model("stock.picking"), id, "state", state);
    }

    private Object validate(List<Long> pickings, Map<String, Object> context) {
        List<Long> open = new ArrayList<>();
        for (Long id : pickings) {
            String state = (String) field("stock.picking", id, "state");
            if ("draft".equals(state)) {
                confirm(Collections.singletonList(id));
            }
            if (moves(id).isEmpty()) {
                throw RpcError.user("Please add some items to move.");
            }
            if (!"done".equals(state) && !"cancel".equals(state)) {
                open.add(id);
            }
        }
        List<Long> nothingDone = new ArrayList<>();
        for (Long id : open) {
            if (doneQuantity(id) <= EPSILON) {
                nothingDone.add(id);
            }
        }
        Map<String, Object> wizardContext = new LinkedHashMap<>(context);
        wizardContext.put("button_validate_picking_ids", new ArrayList<>(open));
        if (!nothingDone.isEmpty()) {
            if (Boolean.TRUE.equals(context.get("skip_immediate")) || mStore.mMajor >= 17 || mStore.mMajor < 8) {
                fillImmediate(nothingDone);
            } else {
                long wizard = mStore.insert("stock.immediate.transfer", "pick_ids", RecordStore.wrap(RecordStore.list(6, 0, nothingDone)));
                return mViews.formAction("Immediate Transfer?", "stock.immediate.transfer", wizard, wizardContext);
            }
        }
        for (Long id : open) {
            if (!openChecks(id).isEmpty()) {
                if (mStore.mMajor < 15) {
                    throw RpcError.user("You still need to do the quality checks!");
                }
                return checkQuality(open, wizardContext);
            }
            checkLots(id);
        }
        List<Long> shortPickingIds = new ArrayList<>();
        for (Long id : open) {
            for (var move : moves(id)) {
                double done = sum(lines("move_id", (Long) move.get("id")), "qty_done");
                if (!"cancel".equals(move.get("state")) && done < RecordStore.num(move.get("product_uom_qty")) - EPSILON) {
                    shortPickingIds.add(id);
                    break;
                }
            }
        }
        var noBackorder = RecordStore.ids(context.get("picking_ids_not_to_backorder"));
        if (!shortPickingIds.isEmpty() && !Boolean.TRUE.equals(context.get("skip_backorder"))) {
            long wizard = mStore.insert("stock.backorder.confirmation", "pick_ids", RecordStore.wrap(RecordStore.list(6, 0, shortPickingIds)));
            return mViews.formAction("Create Backorder?", "stock.backorder.confirmation", wizard, wizardContext);
        }
        for (Long id : open) {
            done(id, !noBackorder.contains(id));
        }
        return true;
    }

    private void fillImmediate(List<Long> pickings) {
        for (Long id : pickings) {
            if (lines("picking_id", id).isEmpty()) {
                assign(Collections.singletonList(id), false);
            }
            var lines = lines("picking_id", id);
            if (sum(lines, "product_uom_qty") <= EPSILON && sum(lines, "qty_done") <= EPSILON) {
                throw RpcError.user("You cannot validate a transfer if no quantities are reserved nor done. "
                        + "To force the transfer, switch in edit mode and encode the done quantities.");
            }
            for (var line : lines) {
                if (RecordStore.num(line.get("qty_done")) <= EPSILON) {
                    line.put("qty_done", RecordStore.num(line.get("product_uom_qty")));
                }
            }
        }
    }

    /** Lots and serial numbers must be given for tracked products; new lot names become lots. */
    private void checkLots(long picking) {
        Long type = (Long) field("stock.picking", picking, "picking_type_id");
        boolean createLots = type != null && Boolean.TRUE.equals(field("stock.picking.type", type, "use_create_lots"));
        for (var line : lines("picking_id", picking)) {
            double done = RecordStore.num(line.get("qty_done"));
            Long product = (Long) line.get("product_id");
            Object tracking = get("product.product", product, "tracking");
            if (done <= EPSILON || tracking == null || "none".equals(tracking) || line.get("lot_id") != null) {
                continue;
            }
            String lotName = RecordStore.str(line.get("lot_name"));
            if (lotName.isEmpty() || !createLots) {
                throw RpcError.user("You need to supply a Lot/Serial number for product " + mStore.displayName("product.product", product) + ".");
            }
            if ("serial".equals(tracking) && done > 1 + EPSILON) {
                throw RpcError.user("The serial number " + lotName + " can only be linked to a single product.");
            }
            line.put("lot_id", mStore.insert("stock.lot", "name", lotName, "product_id", product));
        }
    }

    /** Moves the done quantities and closes the transfer; what is left goes to a backorder or is cancelled. */
    private void done(long pickingId, boolean backorder) {
        var picking = mStore.existing(model("stock.picking"), pickingId);
        List<Map<String, Object>> rest = new ArrayList<>();
        for (var move : moves(pickingId)) {
            if ("done".equals(move.get("state")) || "cancel".equals(move.get("state"))) {
                continue;
            }
            long moveId = (Long) move.get("id");
            double demand = RecordStore.num(move.get("product_uom_qty"));
            double done = sum(lines("move_id", moveId), "qty_done");
            if (done <= EPSILON) {
                for (var line : lines("move_id", moveId)) {
                    releaseLine(line, true);
                }
                rest.add(move);
                continue;
            }
            if (done < demand - EPSILON) {
                long split = mStore.insert("stock.move", "name", move.get("name"), "product_id", move.get("product_id"),
                        "product_uom_qty", demand - done, "product_uom", move.get("product_uom"), "location_id", move.get("location_id"),
                        "location_dest_id", move.get("location_dest_id"), "picking_id", pickingId, "state", "confirmed");
                rest.add(mStore.row("stock.move", split));
                move.put("product_uom_qty", done);
            }
            for (var line : lines("move_id", moveId)) {
                double quantity = RecordStore.num(line.get("qty_done"));
                releaseLine(line, quantity <= EPSILON);
                if (quantity > EPSILON) {
                    Long product = (Long) line.get("product_id");
                    Long lot = (Long) line.get("lot_id");
                    Long target = line.get("result_package_id") != null ? (Long) line.get("result_package_id") : (Long) line.get("package_id");
                    moveQuant(product, (Long) line.get("location_id"), lot, (Long) line.get("package_id"), -quantity, 0);
                    moveQuant(product, (Long) line.get("location_dest_id"), lot, target, quantity, 0);
                    if (target != null) {
                        mStore.update(model("stock.quant.package"), target, "location_id", line.get("location_dest_id"));
                    }
                }
            }
            move.put("state", "done");
        }
        if (!rest.isEmpty() && backorder) {
            long copy = mStore.insert("stock.picking", "picking_type_id", picking.get("picking_type_id"), "partner_id", picking.get("partner_id"),
                    "location_id", picking.get("location_id"), "location_dest_id", picking.get("location_dest_id"), "origin", picking.get("origin"),
                    "scheduled_date", picking.get("scheduled_date"), "backorder_id", pickingId, "sale_id", picking.get("sale_id"),
                    "purchase_id", picking.get("purchase_id"), "state", "confirmed");
            for (var move : rest) {
                move.put("picking_id", copy);
                move.put("state", "confirmed");
                for (var line : lines("move_id", (Long) move.get("id"))) {
                    releaseLine(line, true);
                }
                reserve(move);
            }
            pickingState(copy);
        } else {
            for (var move : rest) {
                move.put("state", "cancel");
            }
        }
        mStore.update(model("stock.picking"), pickingId, "date_done", RecordStore.now());
        pickingState(pickingId);
    }

    private void cancel(long pickingId) {
        for (var move : moves(pickingId)) {
            if ("done".equals(move.get("state"))) {
                continue;
            }
            for (var line : lines("move_id", (Long) move.get("id"))) {
                releaseLine(line, true);
            }
            move.put("state", "cancel");
        }
        pickingState(pickingId);
    }

    private Object putInPack(List<Long> pickings) {
        List<Map<String, Object>> packed = new ArrayList<>();
        for (Long id : pickings) {
            for (var line : lines("picking_id", id)) {
                if (RecordStore.num(line.get("qty_done")) > EPSILON && line.get("result_package_id") == null) {
                    packed.add(line);
                }
            }
        }
        if (packed.isEmpty()) {
            throw RpcError.user("Please add 'Done' quantities to the picking to create a new pack.");
        }
        long pack = mStore.insert("stock.quant.package", "location_id", packed.get(0).get("location_dest_id"));
        for (var line : packed) {
            double done = RecordStore.num(line.get("qty_done"));
            double reserved = RecordStore.num(line.get("product_uom_qty"));
            if (reserved > done + EPSILON) {
                mStore.insert("stock.move.line", "move_id", line.get("move_id"), "picking_id", line.get("picking_id"),
                        "product_id", line.get("product_id"), "product_uom_id", line.get("product_uom_id"), "product_uom_qty", reserved - done,
                        "qty_done", 0.0, "location_id", line.get("location_id"), "location_dest_id", line.get("location_dest_id"),
                        "lot_id", line.get("lot_id"), "package_id", line.get("package_id"));
                line.put("product_uom_qty", done);
            }
            line.put("result_package_id", pack);
        }
        Model levels = model("stock.package_level");
        if (levels != null && levels.mSince <= mStore.mMajor && mStore.mMajor <= levels.mUntil) {
            // Where package levels exist, the new package gets one holding its lines.
            long level = mStore.insert("stock.package_level", "package_id", pack, "picking_id", packed.get(0).get("picking_id"),
                    "location_dest_id", packed.get(0).get("location_dest_id"), "is_done", true);
            for (var line : packed) {
                line.put("package_level_id", level);
            }
        }
        return pack;
    }

    private void batchDone(long batch) {
        List<Long> process = new ArrayList<>();
        List<Long> leave = new ArrayList<>();
        for (Long picking : RecordStore.ids(get("stock.picking.batch", batch, "picking_ids"))) {
            String state = (String) field("stock.picking", picking, "state");
            if ("done".equals(state) || "cancel".equals(state)) {
                continue;
            }
            if (doneQuantity(picking) > EPSILON) {
                process.add(picking);
            } else {
                leave.add(picking);
            }
        }
        if (process.isEmpty()) {
            throw RpcError.user("Please add some items to move.");
        }
        // Only a close that goes through takes the pickings with nothing done out of the batch.
        for (Long picking : leave) {
            mStore.update(model("stock.picking"), picking, "batch_id", null);
        }
        for (Long picking : process) {
            checkLots(picking);
            done(picking, true);
        }
        mStore.update(model("stock.picking.batch"), batch, "state", "done");
    }

    private void startInventory(long id) {
        var inventory = mStore.existing(model("stock.inventory"), id);
        if (!"draft".equals(inventory.get("state"))) {
            throw RpcError.user("Only a draft inventory can be started.");
        }
        var counted = rows("stock.inventory.line", "inventory_id", id);
        for (var line : counted) {
            // Lines given with the inventory keep their count; what is on hand is read now.
            double onHand = 0;
            for (var quant : rows("stock.quant", "product_id", line.get("product_id"))) {
                if (line.get("location_id").equals(quant.get("location_id")) && java.util.Objects.equals(line.get("prod_lot_id"), quant.get("lot_id"))
                        && java.util.Objects.equals(line.get("package_id"), quant.get("package_id"))) {
                    onHand += RecordStore.num(quant.get("quantity"));
                }
            }
            line.put("theoretical_qty", onHand);
        }
        if (!counted.isEmpty()) {
            mStore.update(model("stock.inventory"), id, "state", "confirm");
            return;
        }
        var locations = Domain.family(mStore, model("stock.location"), inventory.get("location_id"), true);
        for (Long location : RecordStore.ids(inventory.get("location_ids"))) {
            locations.addAll(Domain.family(mStore, model("stock.location"), location, true));
        }
        var products = RecordStore.ids(inventory.get("product_ids"));
        if (inventory.get("product_id") != null) {
            products.add((Long) inventory.get("product_id"));
        }
        for (var quant : mStore.sort(model("stock.quant"), new ArrayList<>(mStore.table(model("stock.quant")).values()), "location_id, id")) {
            if (locations.contains(quant.get("location_id")) && (products.isEmpty() || products.contains(quant.get("product_id")))) {
                double quantity = RecordStore.num(quant.get("quantity"));
                mStore.insert("stock.inventory.line", "inventory_id", id, "product_id", quant.get("product_id"), "location_id", quant.get("location_id"),
                        "prod_lot_id", quant.get("lot_id"), "package_id", quant.get("package_id"), "theoretical_qty", quantity, "product_qty", quantity);
            }
        }
        mStore.update(model("stock.inventory"), id, "state", "confirm");
    }

    private void validateInventory(long id) {
        if (!"confirm".equals(field("stock.inventory", id, "state"))) {
            throw RpcError.user("You can only validate an inventory that is in progress.");
        }
        for (var line : rows("stock.inventory.line", "inventory_id", id)) {
            double difference = RecordStore.num(line.get("product_qty")) - RecordStore.num(line.get("theoretical_qty"));
            // This stub applies the differences straight to the quants with no stock moves, while
            // the ERP server posts moves from or to the inventory adjustment location.
            moveQuant((Long) line.get("product_id"), (Long) line.get("location_id"), (Long) line.get("prod_lot_id"),
                    (Long) line.get("package_id"), difference, 0);
        }
        mStore.update(model("stock.inventory"), id, "state", "done", "date", RecordStore.now());
    }

    /** A quant's counted quantity applied: a done move from or to the inventory adjustment location takes the difference. */
    private void applyCount(Map<String, Object> quant) {
        double difference = RecordStore.num(quant.get("inventory_quantity")) - RecordStore.num(quant.get("quantity"));
        quant.put("inventory_quantity", 0.0);
        quant.put("inventory_quantity_set", false);
        if (Math.abs(difference) < EPSILON) {
            return;
        }
        Long product = (Long) quant.get("product_id");
        Long location = (Long) quant.get("location_id");
        Long adjustment = (Long) mStore.xmlid("stock.location_inventory")[1];
        Long from = difference > 0 ? adjustment : location;
        Long to = difference > 0 ? location : adjustment;
        Object uom = get("product.product", product, "uom_id");
        long move = mStore.insert("stock.move", "name", "Product Quantity Updated", "product_id", product, "product_uom_qty", Math.abs(difference),
                "product_uom", uom, "location_id", from, "location_dest_id", to, "state", "done");
        mStore.insert("stock.move.line", "move_id", move, "product_id", product, "product_uom_id", uom, "qty_done", Math.abs(difference),
                "location_id", from, "location_dest_id", to, "lot_id", quant.get("lot_id"), "package_id", difference > 0 ? null : quant.get("package_id"),
                "result_package_id", difference > 0 ? quant.get("package_id") : null);
        moveQuant(product, location, (Long) quant.get("lot_id"), (Long) quant.get("package_id"), difference, 0);
    }

    private void scrap(long id) {
        var scrap = mStore.existing(model("stock.scrap"), id);
        Long product = (Long) scrap.get("product_id");
        Long location = (Long) scrap.get("location_id");
        double quantity = RecordStore.num(scrap.get("scrap_qty"));
        double available = 0;
        for (var quant : rows("stock.quant", "product_id", product)) {
            if (location.equals(quant.get("location_id")) && java.util.Objects.equals(scrap.get("lot_id"), quant.get("lot_id"))
                    && java.util.Objects.equals(scrap.get("package_id"), quant.get("package_id"))) {
                available += RecordStore.num(quant.get("quantity")) - RecordStore.num(quant.get("reserved_quantity"));
            }
        }
        if (internal(location) && available < quantity - EPSILON) {
            throw RpcError.user("Insufficient Quantity: only " + available + " of " + mStore.displayName("product.product", product)
                    + " is available in " + mStore.displayName("stock.location", location) + ".");
        }
        // Only quants change in this stub, while the ERP server's scrap also records a done stock
        // move to the scrap location.
        moveQuant(product, location, (Long) scrap.get("lot_id"), (Long) scrap.get("package_id"), -quantity, 0);
        moveQuant(product, (Long) scrap.get("scrap_location_id"), (Long) scrap.get("lot_id"), null, quantity, 0);
        mStore.update(model("stock.scrap"), id, "state", "done", "date_done", RecordStore.now());
    }

    /** Confirms a sale or purchase order and makes its transfer from the warehouse's operation type. */
    private void confirmOrder(String canonical, long id, String confirmed, String typeField, String quantityField, String link) {
        var order = mStore.existing(model(canonical), id);
        if (!"draft".equals(order.get("state")) && !"sent".equals(order.get("state"))) {
            throw RpcError.user("Only draft or sent orders can be confirmed.");
        }
        mStore.update(model(canonical), id, "state", confirmed);
        Long warehouse = order.get("warehouse_id") != null ? (Long) order.get("warehouse_id") : (Long) mStore.xmlid("stock.warehouse0")[1];
        Long type = (Long) field("stock.warehouse", warehouse, typeField);
        var operation = mStore.existing(model("stock.picking.type"), type);
        var lines = rows(canonical + ".line", "order_id", id);
        List<Map<String, Object>> stockable = new ArrayList<>();
        for (var line : lines) {
            Object kind = get("product.product", (Long) line.get("product_id"), "type");
            if (!"service".equals(kind)) {
                stockable.add(line);
            }
        }
        if (stockable.isEmpty()) {
            return;
        }
        Object partner = order.get("partner_shipping_id") != null ? order.get("partner_shipping_id") : order.get("partner_id");
        // This stub makes a single transfer from the warehouse's one operation type, while the ERP
        // server creates transfers through procurement rules and routes, which can take several
        // steps.
        long picking = mStore.insert("stock.picking", "picking_type_id", type, "partner_id", partner, "origin", order.get("name"),
                "location_id", operation.get("default_location_src_id"), "location_dest_id", operation.get("default_location_dest_id"),
                link, id, "scheduled_date", RecordStore.now(), "state", "draft");
        for (var line : stockable) {
            mStore.insert("stock.move", "name", line.get("name"), "product_id", line.get("product_id"),
                    "product_uom_qty", RecordStore.num(line.get(quantityField)), "product_uom", line.get("product_uom"),
                    "location_id", operation.get("default_location_src_id"), "location_dest_id", operation.get("default_location_dest_id"),
                    "picking_id", picking, "state", "draft");
        }
        confirm(Collections.singletonList(picking));
        assign(Collections.singletonList(picking), false);
    }

    /**
     * Replenishes a product as the warehouse's receipt rule does: a receipt of the quantity from the
     * receipt type's source (the vendors) into the warehouse, scheduled on the planned date, confirmed
     * and ready.
     */
    private void replenish(Map<String, Object> wizard) {
        Long product = (Long) wizard.get("product_id");
        Long type = (Long) field("stock.warehouse", (Long) wizard.get("warehouse_id"), "in_type_id");
        var operation = mStore.existing(model("stock.picking.type"), type);
        // This stub always makes a receipt, while the ERP server runs a procurement through the
        // product's routes, which with a buy route gives a purchase order rather than a receipt.
        long picking = mStore.insert("stock.picking", "picking_type_id", type, "origin", "Manual Replenishment",
                "location_id", operation.get("default_location_src_id"), "location_dest_id", operation.get("default_location_dest_id"),
                "scheduled_date", wizard.get("date_planned"), "state", "draft");
        mStore.insert("stock.move", "name", mStore.displayName("product.product", product), "product_id", product,
                "product_uom_qty", RecordStore.num(wizard.get("quantity")),
                "product_uom", wizard.get("product_uom_id") != null ? wizard.get("product_uom_id") : get("product.product", product, "uom_id"),
                "location_id", operation.get("default_location_src_id"), "location_dest_id", operation.get("default_location_dest_id"),
                "picking_id", picking, "state", "draft");
        confirm(Collections.singletonList(picking));
        assign(Collections.singletonList(picking), false);
    }

    // ---------------------------------------------------------------------------------------------
    // Quality

    private void createQualityChecks(Map<String, Object> picking, List<Map<String, Object>> moves) {
        for (var point : mStore.table(model("quality.point")).values()) {
            var types = RecordStore.ids(point.get("picking_type_ids"));
            if (!types.isEmpty() && !types.contains(picking.get("picking_type_id"))) {
                continue;
            }
            for (var move : moves) {
                var products = RecordStore.ids(point.get("product_ids"));
                Object product = move.get("product_id");
                if (!products.isEmpty() && !products.contains(product)) {
                    continue;
                }
                boolean exists = false;
                for (var check : rows("quality.check", "picking_id", picking.get("id"))) {
                    exists |= point.get("id").equals(check.get("point_id")) && product.equals(check.get("product_id"));
                }
                if (!exists) {
                    mStore.insert("quality.check", "point_id", point.get("id"), "picking_id", picking.get("id"), "product_id", product,
                            "test_type", point.get("test_type"), "title", point.get("title"), "note", point.get("note"), "norm", point.get("norm"),
                            "norm_unit", point.get("norm_unit"), "tolerance_min", point.get("tolerance_min"),
                            "tolerance_max", point.get("tolerance_max"), "quality_state", "none");
                }
            }
        }
    }

    private List<Long> openChecks(Object picking) {
        List<Long> result = new ArrayList<>();
        for (var check : mStore.sort(model("quality.check"), rows("quality.check", "picking_id", picking), "id")) {
            if ("none".equals(check.get("quality_state"))) {
                result.add((Long) check.get("id"));
            }
        }
        return result;
    }

    private Object checkQuality(List<Long> pickings, Map<String, Object> context) {
        List<Long> checks = new ArrayList<>();
        for (Long picking : pickings) {
            checks.addAll(openChecks(picking));
        }
        if (checks.isEmpty()) {
            return false;
        }
        return qualityAction(checks, checks.get(0), context);
    }

    /** The dialog for the next check: the check itself before version 15, the check wizard from 15 on. */
    private Map<String, Object> qualityAction(List<Long> checks, long current, Map<String, Object> context) {
        Map<String, Object> actionContext = new LinkedHashMap<>(context);
        if (mStore.mMajor >= 15) {
            actionContext.put("default_check_ids", checks);
            actionContext.put("default_current_check_id", current);
            return mViews.formAction("Quality Check", "quality.check.wizard", null, actionContext);
        }
        return mViews.formAction("Quality Check", "quality.check", current, actionContext);
    }

    private Object setQuality(List<Long> checks, String state, Map<String, Object> context) {
        Object picking = null;
        for (Long id : checks) {
            var check = mStore.existing(model("quality.check"), id);
            mStore.update(model("quality.check"), id, "quality_state", state, "user_id", mStore.mUid, "control_date", RecordStore.now());
            picking = check.get("picking_id");
        }
        // From 15 the check wizard leads from one check to the next; the check's own buttons
        // only record the result. Before 15 they lead to the transfer's next open check, else
        // close: validating the transfer is left to the client.
        if (mStore.mMajor >= 15) {
            return false;
        }
        List<Long> open = picking == null ? Collections.emptyList() : openChecks(picking);
        return open.isEmpty() ? Views.closeAction() : qualityAction(open, open.get(0), context);
    }

    /** After a check: the next open check of the transfer, else validating it when asked, else close. */
    private Object afterCheck(Object picking, Map<String, Object> context) {
        List<Long> open = picking == null ? Collections.emptyList() : openChecks(picking);
        if (!open.isEmpty()) {
            return qualityAction(open, open.get(0), context);
        }
        var validate = RecordStore.ids(context.get("button_validate_picking_ids"));
        if (!validate.isEmpty()) {
            Object result = validate(validate, context);
            if (result instanceof Map) {
                return result;
            }
        }
        return Views.closeAction();
    }

    private Object wizardQuality(long wizardId, String method, Map<String, Object> context) {
        var wizard = mStore.existing(model("quality.check.wizard"), wizardId);
        Long current = (Long) wizard.get("current_check_id");
        if (current == null) {
            throw RpcError.user("There is no quality check to process.");
        }
        var check = mStore.existing(model("quality.check"), current);
        if (method.equals("do_measure")) {
            if (wizard.get("measure") != null) {
                check.put("measure", wizard.get("measure"));
            }
            if ("fail".equals(get("quality.check", current, "measure_success"))) {
                return mViews.formAction("Quality Check Failed", "quality.check.wizard", wizardId, new LinkedHashMap<>(context));
            }
        }
        String state = method.equals("do_fail") ? "fail" : "pass";
        mStore.update(model("quality.check"), current, "quality_state", state, "user_id", mStore.mUid, "control_date", RecordStore.now());
        List<Long> remaining = new ArrayList<>();
        for (Long id : RecordStore.ids(wizard.get("check_ids"))) {
            if ("none".equals(field("quality.check", id, "quality_state"))) {
                remaining.add(id);
            }
        }
        if (!remaining.isEmpty()) {
            return qualityAction(RecordStore.ids(wizard.get("check_ids")), remaining.get(0), context);
        }
        return afterCheck(check.get("picking_id"), context);
    }

    // ---------------------------------------------------------------------------------------------
    // Server actions

    /** Runs a server action: "object_write" writes its values on the active records, "action" returns another action. */
    Object runServerAction(Map<String, Object> action, Map<String, Object> context) {
        String state = RecordStore.str(action.get("state"));
        // Only the object_write and action states do anything in this stub, and any other state
        // such as code returns false, while the ERP server runs them.
        if (state.equals("object_write")) {
            Model target = mStore.mModels.get(action.get("model_name"));
            var ids = RecordStore.ids(context.containsKey("active_ids") ? context.get("active_ids") : context.get("active_id"));
            if (ids.isEmpty()) {
                throw RpcError.user("This action needs records to work on (active_ids).");
            }
            mStore.write(target, ids, RecordStore.map(action.get("write_values")));
            return false;
        }
        if (state.equals("action") && action.get("next_action") != null) {
            var next = mViews.findAction(action.get("next_action"));
            return next == null ? false : mViews.actionDict((Model) next[0], RecordStore.map(next[1]));
        }
        return false;
    }
}
