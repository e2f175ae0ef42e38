// Stands in for the Newland UHF RFID SDK (com.nlscan.uhf.lib), which no registry serves. Only the members the app
// calls; it stands for a device with no UHF module: the module never powers on or connects.
package com.nlscan.uhf.lib;

/**
 * The loaded UHF module: the serial device it is reached through.
 */
public class UHFModuleInfo {
    public String serial_path;

    public UHFModuleInfo(String serialPath) {
        serial_path = serialPath;
    }
}
