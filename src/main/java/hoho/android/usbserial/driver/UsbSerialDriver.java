package hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * USB serial driver interface
 */
public interface UsbSerialDriver {

    /**
     * The Android USB device behind the ports from getPorts().
     */
    public UsbDevice getDevice();

    /**
     * @return list of the ports provided by this driver
     */
    public List<UsbSerialPort> getPorts();

}
