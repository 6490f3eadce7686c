/*
 * The only kind of player, for streams.
 */
package com.LorbeTix.MusicSince50;

public enum PlayerType
{
    STREAM
}
