package com.bririzo.merp.ui.warehouse.util;

public class WHTransferSettings {
}
