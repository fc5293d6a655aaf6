package com.telmerel.invoicedesk;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered under the JavaScript name InvoiceDesk; MainActivity loads it into the bridge before
 * the web layer starts.
 */
@CapacitorPlugin(name = "InvoiceDesk")
public class InvoiceDeskPlugin extends Plugin {}
