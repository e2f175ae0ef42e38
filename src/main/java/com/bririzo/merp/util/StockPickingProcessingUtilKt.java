package com.bririzo.merp.util;

public class StockPickingProcessingUtilKt {
}
