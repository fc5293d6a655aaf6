package com.telmerel.invoicedesk;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/** The device's part: replaces Robolectric's shadow, which hides the signers that Android parsed. */
@Implements(SigningInfo.class)
public class ShadowSigningInfo {}
