/*
 * An ErpRecord subtype that adds no fields or behaviour of its own.
 */
package com.bririzo.merp.ui.warehouse.model;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public class ForecastedReportData extends ErpRecord {

}
