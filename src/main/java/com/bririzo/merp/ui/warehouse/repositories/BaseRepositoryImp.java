/*
 * Fetches the stock.quant records that match a caller-given domain and page, and turns the
 * server's asynchronous answer into plain callbacks. A missing or empty result becomes an empty
 * list, and records are converted to StockQuantity objects. Both failure paths run the handler's
 * base handling and then the optional onFail.
 */
package com.bririzo.merp.ui.warehouse.repositories;

import com.annimon.stream.function.Consumer;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.model.StockQuantity;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads warehouse records from the server for the screens.
 */
public class BaseRepositoryImp {

    /**
     * Reads the quants (stock.quant) matching a domain.
     *
     * @param onSuccess receives the quants found (possibly none)
     * @param onFail    runs when the request failed
     */
    public void loadQuants(List<Object> domain, ErpPageController pageController,
                           Consumer<List<StockQuantity>> onSuccess, Runnable onFail) {
        // Requests the field list StockQuantity declares, narrowed by the caller's domain and page
        // controller; the answer arrives later through the handler below.
        ErpService.getInstance().getDataService().loadData("stock.quant",
                ErpRecord.fields(StockQuantity.getFields()), null, domain, pageController,
                new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        // A missing result and an empty record list are treated alike, so
                        // onSuccess gets a new empty list rather than null.
                        if (response.getResult() == null || ValueHelper.isEmpty(response.getResult().getRecords())) {
                            onSuccess.accept(new ArrayList<>());
                        } else {
                            onSuccess.accept(ValueHelper.convertRecords(response.getResult().getRecords(), StockQuantity.converter()));
                        }
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        // The base handling runs before the caller's callback; onFail is optional,
                        // so it is null-checked here and in onFailure.
                        super.onFail(response);
                        if (onFail != null) {
                            onFail.run();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // This failure path receives a Throwable and raw content instead of a
                        // server response, but ends in the same optional callback.
                        super.onFailure(error, content);
                        if (onFail != null) {
                            onFail.run();
                        }
                    }
                });
    }
}
