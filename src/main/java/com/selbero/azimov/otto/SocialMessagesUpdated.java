package com.selbero.azimov.otto;

/**
 * Bus event: the stored messages of the private social network stream changed.
 */
public class SocialMessagesUpdated {
}
