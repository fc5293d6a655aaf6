package com.telmerel.invoicedesk;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the InvoiceDesk plugin before the bridge starts.
        registerPlugin(InvoiceDeskPlugin.class);
        // Register app-update operations before the bridge starts.
        registerPlugin(InvoiceDeskUpdatesPlugin.class);
        // Plugins registered after this call would be missing from the bridge it creates.
        super.onCreate(savedInstanceState);
    }
}
