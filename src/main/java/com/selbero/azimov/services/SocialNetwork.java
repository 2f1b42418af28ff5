package com.selbero.azimov.services;

/**
 * The social networks an attendee profile can be imported from.
 */
public enum SocialNetwork {
    LINKEDIN, FACEBOOK
}
