package com.pelverel.lagupsssleman;

/** The kind of player the audio screens use. */
public enum PlayerType {
    STREAM
}
