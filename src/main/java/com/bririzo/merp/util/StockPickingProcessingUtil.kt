package com.bririzo.merp.util

import com.bririzo.merp.remote.ErpService
import com.bririzo.merp.remote.dto.response.model.ErpId
import com.bririzo.merp.ui.warehouse.adapters.StockMoveAdapter
import com.bririzo.merp.ui.warehouse.model.PackOperation
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel

/**
 * Fields that stay on a grouped line only when every line of the group has the same value.
 */
private val GROUP_SHARED_FIELDS = arrayOf(
    PackOperation.FIELD_LOT,
    PackOperation.FIELD_LOT_NAME,
    PackOperation.FIELD_RESULT_PACKAGE,
    PackOperation.FIELD_OWNER,
    PackOperation.FIELD_MOVE,
    PackOperation.FIELD_PACKAGE_LEVEL
)

/**
 * What makes move lines one piece of work: the same product of the same transfer, taken from the
 * same location and package to the same destination.
 */
private data class GroupKey(
    val picking: ErpId?,
    val product: ErpId?,
    val location: ErpId?,
    val sourcePackage: ErpId?,
    val destination: ErpId?
)

private fun PackOperation.groupKey() = GroupKey(
    picking?.key,
    product?.key,
    location?.key,
    sourcePackage?.key,
    destination?.key
)

/**
 * Groups the move lines of servers 11 and later the way they are processed: a move whose
 * quantity is reserved in several lots or packages has one line per lot, and those lines are
 * processed together on the transfer screen. Lines of the same transfer, product, source
 * location, source package and destination become one line, in the place of the first of them,
 * with the quantities added up and the ids of all of them in
 * [PackOperation.getPackOperationIdsOdoo11]. A lot, destination package or owner that differs
 * between the grouped lines is cleared on the grouped line. Package levels stay as they are.
 *
 * @param items the lines to do, in the order they are walked
 * @param completeIds ids of lines already done in this walk; they are left out (may be null)
 * @return the grouped lines
 */
fun groupForOdoo11(
    items: List<StockMoveAdapter.ListItem>,
    completeIds: Collection<Long>?
): List<StockMoveAdapter.ListItem> {
    val groups = LinkedHashMap<Any, MutableList<PackOperation>>()
    val packageLevels = HashMap<Any, StockMoveAdapter.ListItem>()
    for ((index, item) in items.withIndex()) {
        val operation = item.packOperation
        if (operation == null) {
            // A package level keeps its place among the groups.
            val key = "level#$index"
            groups[key] = mutableListOf()
            packageLevels[key] = item
            continue
        }
        val id = operation.id
        if (id != null && completeIds != null && id.isNumber && completeIds.contains(id.longValue())) {
            continue
        }
        groups.getOrPut(operation.groupKey()) { mutableListOf() }.add(operation)
    }
    val result = ArrayList<StockMoveAdapter.ListItem>(groups.size)
    for ((key, lines) in groups) {
        val level = packageLevels[key]
        if (level != null) {
            result.add(level)
        } else if (lines.isNotEmpty()) {
            result.add(StockMoveAdapter.ListItem(mergeLines(lines)))
        }
    }
    return result
}

/**
 * The pages of a transfer or wave: the lines to do (not processed lines and package levels not
 * done, grouped as [groupForOdoo11] does on servers 11 and later) and the lines done (processed
 * lines, lines with a done quantity and package levels done). A line partly done is on both.
 */
fun splitToPickAndDone(
    operations: List<PackOperation>,
    levels: List<StockPackageLevel>
): Pair<List<StockMoveAdapter.ListItem>, List<StockMoveAdapter.ListItem>> {
    val toPick = ArrayList<StockMoveAdapter.ListItem>()
    val done = ArrayList<StockMoveAdapter.ListItem>()
    for (operation in operations) {
        if (!operation.isProcessed) {
            toPick.add(StockMoveAdapter.ListItem(operation))
        }
        if (operation.isProcessed || operation.doneQTY > 0) {
            done.add(StockMoveAdapter.ListItem(operation))
        }
    }
    for (level in levels) {
        (if (level.isDone) done else toPick).add(StockMoveAdapter.ListItem(level))
    }
    val grouped = if (ErpService.getInstance().isV11AndHigher && toPick.isNotEmpty()) groupForOdoo11(toPick, null) else toPick
    return Pair(grouped, done)
}

/**
 * One line standing for all the given lines (at least one).
 */
private fun mergeLines(lines: List<PackOperation>): PackOperation {
    val merged = PackOperation(lines[0])
    merged.setPackOperationIdsOdoo11(lines.mapNotNull { it.id })
    if (lines.size == 1) {
        return merged
    }
    val reservedField = PackOperation.getReservedQtyField()
    val doneField = PackOperation.getFieldDoneQty()
    merged.put(reservedField, sum(lines, reservedField))
    if (doneField != reservedField) {
        merged.put(doneField, sum(lines, doneField))
    }
    if (lines.any { it.contains(PackOperation.FIELD_PICKED) }) {
        merged.put(PackOperation.FIELD_PICKED, lines.all { it.isPicked })
    }
    for (field in GROUP_SHARED_FIELDS) {
        val first = lines[0].get(field)
        if (lines.any { !ValueHelper.eq(it.get(field), first) }) {
            merged.put(field, false)
        }
    }
    return merged
}

private fun sum(lines: List<PackOperation>, field: String): Double {
    var total = java.math.BigDecimal.ZERO
    for (line in lines) {
        total = total.add(java.math.BigDecimal(line.getFloatValue(field).toString()))
    }
    return total.toDouble()
}
