/*
 * Reads packets from one USB device's bulk endpoint on a background thread, answers each with a
 * short reply string and turns line events and caller-ID packets into listener callbacks. The
 * constructor opens the connection, and StartCidEasyThread starts the reader, which passes each
 * packet to analyzePackage. That method either replies through sendData, forwards a status line
 * through echoLineEvent, or validates the packet with testCliPackage, which calls parseMDMF or
 * parseSDMF and then testCheckDigit. The parsers write the sPort and string fields, and
 * cliReceived reads them right after. StartCidEasyThread clears the listener, so setBinderListener
 * must be called after it, and onDestroy ends the reader loop.
 */
package com.android.cideasybridge;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;

public class UsbDataBinder {
    //================================================================
    // callback interface definition
    //================================================================
    public interface binderListener {
        void onBinderLineEvent(char thePort, String theEvent);
        void onBinderCliReceived(char thePort, String theDateTime, String theCaller, String theCallee);
    }
    private binderListener listener;

    /**
     * Reply sent after a data packet; ackAnswer is sent after the two control packets.
     */
    final private static String dckAnswer = "DCK\r\n";
    final private static String ackAnswer = "ACK\r\n";
    final private static String nakAnswer = "NAK\r\n";

    private Context ctx;

    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbInterface mIntf;
    private UsbEndpoint wEndpoint;
    private UsbEndpoint rEndpoint;
    /**
     * Volatile because onDestroy nulls it on another thread and the reader loop tests it to know
     * when to stop.
     */
    private volatile UsbDeviceConnection mConnection;

    private Thread _readingThread = null;

    /**
     * Passed as the force flag to every claimInterface call, so the kernel driver is detached if
     * it holds the interface.
     */
    private static boolean _forceclaim = true;
    /**
     * Pause in milliseconds between reader iterations; _timeout is the bulk transfer limit in
     * milliseconds.
     */
    private static int _sleept = 100;
    private static int _timeout = 500;


    public UsbDataBinder(UsbManager manager, UsbDevice device) {
        mUsbManager = manager;
        mDevice = device;
        // Assumes interface 0 with endpoint 0 for reading and endpoint 1 for writing. If
        // openDevice returns null, the reader loop ends at once.
        mIntf = device.getInterface(0);
        rEndpoint = mIntf.getEndpoint(0);
        wEndpoint = mIntf.getEndpoint(1);
        mConnection = mUsbManager.openDevice(mDevice);
    }

    public void setBinderListener(binderListener listener) {
        this.listener = listener;
    }

    public void onDestroy() {
        if (mConnection != null) {
            mConnection.releaseInterface(mIntf);
            mConnection.close();
            mConnection = null;
        }
    }

    public void StartCidEasyThread(Context _ctx) {
        ctx = _ctx;
        // Drops any earlier listener. A listener set before this call is lost.
        listener = null;

        // A second call does not start another thread.
        if(_readingThread == null) {
            _readingThread = new Thread(readerReceiver);
            _readingThread.start();
        }
    }

    private Runnable readerReceiver = new Runnable() {
        // Belongs to the single reader thread and is reused for every transfer.
        byte[] rBytes = new byte[64];
        public void run() {
            while(mConnection != null) {
                try {
                    // The interface is claimed again on each pass; if the claim fails, the loop
                    // only logs it and retries after the sleep.
                    if (mConnection.claimInterface(mIntf, _forceclaim) == true) {
                        // Reads up to 64 bytes and waits at most _timeout ms. A result of zero or
                        // less skips analysis. The buffer is cleared first, so a shorter package
                        // keeps no bytes of the one before.
                        Arrays.fill(rBytes, (byte) 0);
                        if (mConnection.bulkTransfer(rEndpoint, rBytes, rBytes.length, _timeout) > 0) {
                            analyzePackage(rBytes, mDevice.getDeviceName());
                        }
                    } else {
                        Log.d("CidEasyBridge", "CAN'T CLAIM USB");
                    }
                } catch (Exception e) {
                    // Any exception is logged and the loop goes on until onDestroy closes the
                    // connection.
                    Log.d("CEBridge - readReceiver", Log.getStackTraceString(e));
                }

                // The loop only checks mConnection after the sleep, so it ends up to about _sleept
                // plus _timeout ms after onDestroy.
                Sleep(_sleept);
            }// while
        }
    };

    // Analyze received package
    private void analyzePackage(byte[] bytes, String devPath) {
        try {
            String strPackage = composeString(bytes);

            // Tested in this order on the decoded text, so a packet containing "ENQ" is handled as
            // an enquiry even if it also contains "STA".
            if (strPackage.contains("ENQ")) {
                // ENQuiry package
                sendData(ackAnswer, devPath);
            } else if (strPackage.contains("ETB")) {
                // End of Transmission Block package
                sendData(ackAnswer, devPath);
            } else if (strPackage.contains("STA")) {
                // Line-event status echo package
                echoLineEvent(strPackage);
            } else {
                // Data package
                sendData(dckAnswer, devPath);
                // sendData comes first, so the device gets its reply even when the packet fails
                // the check.
                if (testCliPackage(bytes) == true) {
                    // The fields passed here were just filled by parseMDMF or parseSDMF.
                    cliReceived(sPort, sDateTime, sCaller, sCallee);
                }
            }
        } catch (Exception e) {
            Log.d("CEBridge - analyzePackage", Log.getStackTraceString(e));
        }
    }

    // Send data package
    private void sendData(String sendString, String devPath){
        try {
            byte[] bytes = sendString.getBytes();
            // Reclaims the interface on the calling (reader) thread before writing; the write
            // result is not checked.
            if (mConnection.claimInterface(mIntf, _forceclaim) == true) {
                mConnection.bulkTransfer(wEndpoint, bytes, bytes.length, _timeout);
            }
        } catch (Exception e) {
            Log.d("CEBridge - sendData", Log.getStackTraceString(e));
        }
    }

    private void echoLineEvent(String strPackage) {
        try {
            // Fixed offsets: for "STA:1,XY\r\n" the port is '1' and the event is "XY", because the
            // last two characters are dropped. If the string is too short, the exception is caught
            // and logged.
            char thePort = strPackage.charAt(4);
            String theEvent = strPackage.substring(6, strPackage.length() - 2);
            if (listener != null) {
                listener.onBinderLineEvent(thePort, theEvent);
            }
        } catch (Exception e) {
            Log.d("CEBridge - echoLineEvent", Log.getStackTraceString(e));
        }
    }

    private char sPort = 0;
    private String sDateTime = "";
    private String sCaller = "";
    private String sCallee = "";
    private String sOther = "";

    final private static boolean enableCheckDigitControl = true;
    private boolean testCliPackage(byte[] Package) {
        boolean res = false;
        try {
            // Both arrays are in ascending order, which Arrays.binarySearch requires.
            byte[] portNames = {0x41, 0x42, 0x43, 0x44, 0x53};
            int[] pckTypes = {0x04, 0x80};

            byte pPort = Package[0];
            // Math.abs turns the signed byte 0x80 (-128) into 128, so it matches the 0x80 entry.
            int pType = Math.abs(Package[1]);
            int pLen = Math.abs(Package[2]);

            // Check validyty of the Package
            if ((pLen > 0) &&  (pLen < 65) && (Arrays.binarySearch(portNames, pPort) >= 0) && (Arrays.binarySearch(pckTypes, pType) >= 0))
            {
                if (pType == 0x80) { res = parseMDMF(Package); }
                if (pType == 0x04) { res = parseSDMF(Package); }
            }
        } catch (Exception e) {
            Log.d("CEBridge - testCliPackage", Log.getStackTraceString(e));
        }
        return res;
    }

    /**
     * The check byte sits at index length+3. Bytes 1 up to that index are summed modulo 256, and
     * the two's complement of the sum must equal the check byte. Example: bytes 0x04, 0x02, 0x30,
     * 0x31 sum to 0x67 = 103, and 256 - 103 = 153 = 0x99. If the index is out of range, the seed
     * 0x7B is compared against whatever pDigit holds at that point.
     */
    private static boolean testCheckDigit(byte[] inputReport) {
        int cDigit = 0x7B; // 7B means a false check-digit vale.
        int pDigit = 0;
        try {
            int pLen = inputReport[2] + 3;
            cDigit = inputReport[pLen] & 0xFF;
            for(int i = 1; i < pLen; i++) {
                pDigit += Math.abs(inputReport[i] & 0xFF);
                pDigit = pDigit & 0xFF;
            }
            pDigit = Math.abs(256 - pDigit) & 0xFF;
        } catch (Exception e) {
            Log.d("CEBridge - testCheckDigit", Log.getStackTraceString(e));
        }
        return (pDigit == cDigit);
    }

    private boolean parseMDMF(byte[] Package) {
        try {
            int datalength;
            char theChar;
            // One past the check byte; it is capped to the array length below.
            int packlength = Package[2] + 4 ;

            // Prepare strings and variables for next Package
            sPort = (char)Package[0];
            sCaller = "";
            sCallee = "";
            sDateTime = "";
            sOther = "";

            if( packlength > Package.length ) { packlength = Package.length; }

            if (packlength > 0) {
                // MultiData Message Format
                for(int i = 3; i < Package.length; i++) {
                    if(Package[i] == 0x01) { // DateTime
                        i++;
                        if (i < packlength - 1) {
                            // The date-time field has no length byte; it always takes the next 8
                            // bytes.
                            datalength = 8;
                            while((datalength > 0) && (datalength < packlength)) {
                                theChar = (char)Package[++i];
                                sDateTime += theChar;
                                datalength--;
                            }
                        }
                    }
                    else if(Package[i] == 0x2) { // Caller Number
                        i++;
                        if (i < packlength - 1) {
                            datalength = Package[i];
                            // Only the caller length is capped to the bytes left before
                            // packlength.
                            if (datalength > packlength - i - 1) datalength = packlength - i - 1;
                            while ((datalength > 0) && (datalength < packlength)) {
                                theChar = (char) Package[++i];
                                sCaller += theChar;
                                datalength--;
                            }
                        }
                    }
                    else if(Package[i] == 0x22) { // Callee Number
                        i++;
                        if (i < packlength - 1) {
                            datalength = Package[i];
                            while ((datalength > 0) && (datalength < packlength)) {
                                theChar = (char) Package[++i];
                                sCallee += theChar;
                                datalength--;
                            }
                        }
                    }
                    else { // Other Message
                        i++;
                        if (i < packlength - 1) {
                            datalength = Package[i];
                            while ((datalength > 0) && (datalength < packlength)) {
                                theChar = (char) Package[++i];
                                sOther += theChar;
                                datalength--;
                            }
                        }
                    }// if(Package[i] == 0x01) { // DateTime
                }// for(int i = 3; i < Package.length; i++)
            }// if (packlength > 0)
        } catch (Exception e) {
            Log.d("CEBridge - parseMDMF", Log.getStackTraceString(e));
        }
        // The result depends only on the check digit, not on whether any field was found.
        return(testCheckDigit(Package));
    }

    private boolean parseSDMF(byte[] Package) {
        try {
            int packlength = Package[2] + 4 ;

            // Prepare strings and variables for next Package
            sPort = (char)Package[0];
            sCaller = "";
            sCallee = "";
            sDateTime = "";
            sOther = "";
            // Single Data Message Format
            for(int i = 3; i <= packlength - 2; i++) {
                if(i < Package.length) {
                    char theChar = (char) Package[i];

                    if (i < 11) {
                        // Bytes 3..10 hold the date and time
                        sDateTime += theChar;
                    }
                    else {
                        sCaller += theChar;
                    }
                }// if(i < Package.length)
            }// for(int i = 3; i <= packlength - 2; i++)
        } catch (Exception e) {
            Log.d("CEBridge - parsesDMF", Log.getStackTraceString(e));
        }
        return(testCheckDigit(Package));
    }

    private void cliReceived(final char Port, final String DateTime, final String Caller, final String Callee) {
        try {
            if(listener != null) {
                listener.onBinderCliReceived(Port, DateTime, Caller, Callee);
            }
        } catch (Exception e) {
            Log.d("CEBridge - cliReceived", Log.getStackTraceString(e));
        }
    }

    // ----------------------------------------------------------
    // Private Helper Methods
    // ----------------------------------------------------------
    private void Sleep(int milliseconds) {
        try {
            // An interrupt is only printed; it does not end the reader loop.
            Thread.sleep(milliseconds);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private String composeString(byte[] bytes) {
        String strPackage = "";
        try {
            StringBuilder stringBuilder = new StringBuilder();
            for(byte c: bytes) {
                // Keeps only bytes 0x01 to 0x7F. Zero padding and bytes with the high bit set are
                // dropped, so binary packets decode to partial text for the keyword tests.
                if(c > 0) {
                    stringBuilder.append((char)c);
                }
            }
            strPackage = stringBuilder.toString();
        } catch (Exception e) {
            Log.d("CEBridge - composeString", Log.getStackTraceString(e));
        }
        return strPackage;
    }

}// public class UsbDataBinder
