package com.android.cideasybridge;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Watches attach and detach of devices matching the VID/PID pair, asks for USB permission one
 * device at a time, and keeps one UsbDataBinder per granted device. Its output goes to the
 * MainActivity text view.
 */
public class CidEasyBridge {
    private static final String ACTION_USB_PERMISSION = "com.cideasy.USB_PERMISSION";

    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    // The device whose permission was asked for last.
    private UsbDevice mRequestedDevice;
    private Context ctx;
    private TextView textView;

    // ----------------------------------------------------------------
    // Vendor ID and Product ID of the supported device
    // ----------------------------------------------------------------
    private static final long DEVICE_VENDOR_ID = 4660;
    private static final long DEVICE_PRODUCT_ID = 1;
    // ----------------------------------------------------------------

    // A HashMap to keep binding list of our bound USB devices.
    // Key: UsbDevice object
    // Value: UsbDataBinder object
    private HashMap<UsbDevice, UsbDataBinder> bindingList = new HashMap<UsbDevice, UsbDataBinder>();

    public CidEasyBridge(Context _ctx) {
        ctx = _ctx;
        mUsbManager = (UsbManager) _ctx.getSystemService(Context.USB_SERVICE);
        // Connect runs before textView is set. On this path textView is only read in runnables
        // posted from later permission broadcasts.
        Connect();

        // Get the text view from the MainActivity
        textView = ((MainActivity) ctx).findViewById(R.id.textView);
    }

    protected void Connect() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        ctx.registerReceiver(mUsbAttachReceiver, filter);

        filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ctx.registerReceiver(mUsbDetachReceiver, filter);

        // From API 33 the PendingIntent is immutable and the receiver is not exported, so the
        // permission broadcast stays inside this app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            filter = new IntentFilter(ACTION_USB_PERMISSION);
            ctx.registerReceiver(mUsbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
            filter = new IntentFilter(ACTION_USB_PERMISSION);
            ctx.registerReceiver(mUsbPermissionReceiver, filter);
        }

        traceUsbDevices();
    }

    /**
     Unregisters the receivers and closes the bound devices, which ends their readers. Both hold
     the activity, so the activity calls this when it is destroyed.
     */
    protected void Disconnect() {
        ctx.unregisterReceiver(mUsbAttachReceiver);
        ctx.unregisterReceiver(mUsbDetachReceiver);
        ctx.unregisterReceiver(mUsbPermissionReceiver);
        for (UsbDataBinder binder : bindingList.values()) {
            if (binder != null) binder.onDestroy();
        }
    }

    /**
     trace connected USB devices.
     Check if a device's Vendor ID and Product ID (VID/PID) matches;
     If any found, add to bindingList.
     */
    private void traceUsbDevices() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;
        while(deviceIterator.hasNext()){
            device = deviceIterator.next();
            if((device.getVendorId() == DEVICE_VENDOR_ID) && (device.getProductId() == DEVICE_PRODUCT_ID)) {
                // Attach broadcasts re-run a full scan, so devices already listed are skipped and
                // keep their binder.
                if(!bindingList.containsKey(device)) {
                    bindingList.put(device, null);
                    Log.d("CidEasyBridge", "NEW DEVICE ATTACHED : " + device.getDeviceName());
                }
            }
        }
        traceBindedDevices();
    }

    /**
     Trace bindingList for devices without permission.
     If any found, request permission for the first one.
     */
    private void traceBindedDevices() {
        UsbDevice device;
        UsbDataBinder binder;
        for (HashMap.Entry<UsbDevice, UsbDataBinder> e : bindingList.entrySet()) {
            device = e.getKey();
            binder = e.getValue();
            // A null value marks a matched device that has no binder yet, meaning its permission
            // has not been acted on.
            if(binder == null) {
                Log.d("CidEasyBridge", "PERMISSION REQUESTED FOR DEVICE ON BUS : " + device.getDeviceName());
                mRequestedDevice = device;
                mUsbManager.requestPermission(device, mPermissionIntent);
                // Only one permission request is sent per call. handlePermissionResult calls this
                // again after each result, which moves on to the next null entry.
                break;
            }
        }
    }

    /**
     USB Device Attached and Detached handling
     */
    BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(device != null) {
                    // The detach intent carries its own UsbDevice object. The lookup and remove
                    // still match because UsbDevice equality is by device name.
                    UsbDataBinder binder = bindingList.get(device);
                    if(binder != null) {
                        // The connection is closed before the entry is removed, so the binder is
                        // not dropped with its connection still open.
                        binder.onDestroy();
                    }
                    bindingList.remove(device);
                    Log.d("CidEasyBridge", "DEVICE DETACHED : " + device.getDeviceName());
                }// if(device != null)
            }// if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
        }// public void onReceive
    };// BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver()

    BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                traceUsbDevices();
            }
        }
    };

    /**
     BroadcastReceiver for Permission
     */
    private BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                Log.d("CidEasyBridge", "Permission broadcast received. Re-scanning devices for permission status.");
                // No extras are read from the intent. Instead every device is re-scanned with
                // hasPermission, so this works whether or not the system could add extras to the
                // immutable intent.
                handlePermissionResult();
            }
        }
    };// private BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver()

    /**
     Validate and create binder objects for USB devices according to Permission status
     */
    private void handlePermissionResult() {
        // Holds this bridge's monitor while the device list is scanned and bindingList is changed.
        synchronized (this) {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            for(UsbDevice device : deviceList.values()) {
                // This runs for every matching device on every permission broadcast. The status
                // text is appended once per device each time.
                if((device.getVendorId() == DEVICE_VENDOR_ID) && (device.getProductId() == DEVICE_PRODUCT_ID)) {
                    ((MainActivity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show the permission status in the text view
                            textView.append("Has permissiomn " + mUsbManager.hasPermission(device));
                        };
                    });
                    if (mUsbManager.hasPermission(device)) {
                        Log.d("CidEasyBridge", "PERMISSION GRANTED FOR DEVICE ON BUS : " + device.getDeviceName());

                        // Skip devices that already have an active binder
                        if(bindingList.containsKey(device) && (bindingList.get(device) != null))
                            continue;

                        UsbDataBinder binder = new UsbDataBinder(mUsbManager, device);
                        // replace changes only an existing key. traceUsbDevices adds every
                        // matching device with a null value before permission is asked, so a
                        // device seen there gets its binder stored here.
                        bindingList.replace(device, binder);

                        // Start reading worker of the device
                        binder.StartCidEasyThread(ctx);

                        // Receives line events and caller ID packages (MDMF or SDMF) from the binder
                        binder.setBinderListener(new UsbDataBinder.binderListener() {
                            // Binder callbacks arrive on the binder's reading thread, so the text
                            // is posted to the UI thread.
                            public void onBinderLineEvent(final char thePort, final  String theEvent){
                                final String sMessage = "LINE EVENT " + theEvent + " ON PORT : " + thePort + "\r\n";
                                ((MainActivity) ctx).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Code to modify the UI component
                                        textView.append(sMessage);
                                    };
                                });
                            }

                            public void onBinderCliReceived(final char thePort, final String theDateTime, final String theCaller, final String theCallee) {
                                final String sMessage = "Caller:" + theCaller + ",   Dt&Tm:" + theDateTime + ",  Port:" + thePort + ",   Callee:" + theCallee + "\r\n";
                                Log.d("CidEasyBridge-LOG", sMessage);
                                ((MainActivity) ctx).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Code to modify the UI component
                                        textView.append(sMessage);
                                    };
                                });
                            }
                        });
                    }// If permission
                    else {
                        Log.d("CidEasyBridge - ", "PERMISSION DENIED or not yet granted for a device on bus.");
                        // The device that was asked and denied leaves the list, so it is not asked
                        // again until an attach broadcast re-scans the devices.
                        if (device.equals(mRequestedDevice)) bindingList.remove(device);
                    }
                }// if((device.getVendorId() == ...
            }// for(UsbDevice device : deviceList.values())
            // Requests permission for the next matching device that still has no binder.
            traceBindedDevices();
        }// synchronized(this)
    }// private void handlePermissionResult()

}// public class CidEasyBridge
