package com.bririzo.merp.ui.warehouse.remote.cache;

public class BatchCacheData {
}
