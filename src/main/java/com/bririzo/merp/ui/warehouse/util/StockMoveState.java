package com.bririzo.merp.ui.warehouse.util;

public enum StockMoveState {
}
