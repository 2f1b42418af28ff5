package com.selbero.azimov.pojo.otto;

/**
 * Bus event: a DB download has started, so a prompt asking to download it is no longer needed.
 */
public class ClearDBPrompt {
}
