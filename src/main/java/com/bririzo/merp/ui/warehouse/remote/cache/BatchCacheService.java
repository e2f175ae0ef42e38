package com.bririzo.merp.ui.warehouse.remote.cache;

import com.bririzo.merp.remote.dto.response.model.ErpId;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the data of a batch/wave walk to the transfer screen it starts: the walk puts it here
 * under the batch id before opening a line, the transfer screen reads it, and the walk removes it
 * when the screen comes back. Kept in memory for the life of the process.
 */
public final class BatchCacheService {
    private static final Map<ErpId, BatchCacheData> sCache = new HashMap<>();

    private BatchCacheService() {
    }

    /**
     * Stores the data of a batch, replacing what was stored for it.
     */
    public static synchronized void putInCache(ErpId waveId, BatchCacheData data) {
        if (waveId == null) {
            return;
        }
        if (data == null) {
            sCache.remove(waveId);
        } else {
            sCache.put(waveId, data);
        }
    }

    /**
     * @return the data stored for the batch, or null
     */
    public static synchronized BatchCacheData getFromCache(ErpId waveId) {
        return waveId == null ? null : sCache.get(waveId);
    }

    /**
     * Forgets the data of a batch.
     */
    public static synchronized void removeFromCache(ErpId waveId) {
        if (waveId != null) {
            sCache.remove(waveId);
        }
    }
}
