/*
 * Launches MainActivity without the harness's server, signer or permission setup and checks that
 * the bridge holds both plugins under their JavaScript names.
 */
package com.telmerel.invoicedesk;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithBothPlugins() {
    MainActivity activity = BridgeHarness.launch(Robolectric.buildActivity(MainActivity.class));

    assertNotNull(activity.getBridge().getPlugin("InvoiceDeskUpdates"));
    assertNotNull(activity.getBridge().getPlugin("InvoiceDesk"));
  }
}
