package com.app.ral.views;

/**
 * Which clock digit pair a FlipLayout shows.
 */
public enum TimeTAG {
    /**
     * Constant names are used as they stand. Renaming them changes name() and valueOf().
     */
    hour, min, sec
}
